/*
 * Collects header bar actions declared through a builder scope and turns each one into composable
 * renderings: an icon button for the bar, an item for an overflow dropdown and, for menu actions,
 * the action's own dropdown. Each action() call appends a SumUpHeaderBarAction whose lambdas
 * capture that call's arguments, so reading actions gives them in declaration order. Overflow
 * items get the overflow menu's open state so that a click can close it. Menu actions share one
 * MutableState between their button, their overflow item and their own menu. The two composables
 * at the end draw the bar button with its press-animated status dot and the menu item with
 * state-driven colors.
 */
package com.fenvevo.designlib.circuitui.components.headerbar.compose.actions

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.window.PopupProperties
import com.fenvevo.designlib.circuitui.components.headerbar.compose.SumUpHeaderBarColors
import com.fenvevo.designlib.circuitui.components.headerbar.compose.SumUpHeaderBarDefaults
import com.fenvevo.designlib.circuitui.components.headerbar.compose.SumUpHeaderBarIcon
import com.fenvevo.designlib.circuitui.components.headerbar.compose.SumUpHeaderBarScrollBehavior
import com.fenvevo.designlib.circuitui.components.headerbar.compose.button.SumUpHeaderBarButtonDefaults
import com.fenvevo.designlib.circuitui.components.headerbar.compose.button.SumUpHeaderBarIconButton
import com.fenvevo.designlib.circuitui.components.headerbar.compose.menu.SumUpHeaderBarMenuDefaults
import com.fenvevo.designlib.circuitui.components.headerbar.compose.menu.SumUpHeaderBarMenuItemContentColors
import com.fenvevo.designlib.circuitui.components.status.dot.SumUpStatusDotStyle
import com.fenvevo.designlib.circuitui.components.status.dot.compose.SumUpStatusDot
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpBodyText
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi

/**
 * Builder scope that records actions instead of drawing them; nothing is composed until a caller
 * invokes the stored lambdas.
 */
internal class SumUpHeaderBarActionListScopeImpl : SumUpHeaderBarActionListScope {
    /**
     * Stays null until the first action() call, so a scope with no actions allocates no list; each
     * overload creates it on demand with the same null-check-and-assign expression.
     */
    private var _actions: MutableList<SumUpHeaderBarAction>? = null

    val actions: List<SumUpHeaderBarAction>
        get() = _actions ?: emptyList()

    /**
     * Plain click action: the bar button never shows a progress overlay, and the overflow item
     * closes the overflow menu before running onClick.
     */
    override fun action(
        onClick: () -> Unit,
        icon: SumUpHeaderBarIcon.Action,
        enabled: Boolean,
        showStatusDot: Boolean,
        testTag: String?,
    ) {
        (_actions ?: mutableListOf<SumUpHeaderBarAction>().also { _actions = it }).add(
            SumUpHeaderBarAction(
                iconButtonComposable = { behavior, colors ->
                    SumUpHeaderBarActionIconButton(
                        icon = icon,
                        enabled = enabled,
                        showStatusDot = showStatusDot,
                        showOverlayProgressIndicator = false,
                        behavior = behavior,
                        colors = colors,
                        testTag = testTag,
                        onClick = onClick,
                    )
                },
                dropDownMenuItemComposable = { dropDownMenuState, menuItemColors ->
                    // Close the overflow menu before running the action
                    val onDropDownItemClick = remember(dropDownMenuState, onClick) {
                        {
                            // The handler is remembered with onClick as a key as well as the menu
                            // state, so a new onClick lambda rebuilds it instead of leaving a
                            // stale one in place.
                            dropDownMenuState.value = false
                            onClick()
                        }
                    }
                    SumUpHeaderBarActionDropDownMenuItem(
                        icon = icon,
                        enabled = enabled,
                        testTag = testTag,
                        menuItemContentColors = menuItemColors,
                        showStatusDot = showStatusDot,
                        onClick = onDropDownItemClick,
                    )
                },
            ),
        )
    }

    /**
     * Progress-capable action. Unlike the plain overload, its overflow item ignores the overflow
     * menu state, so a click runs onClick and leaves the overflow menu open. While
     * showProgressIndicator is true, the menu item is disabled and shows a spinner, and the bar
     * button hides its status dot.
     */
    override fun action(
        onClick: () -> Unit,
        showProgressIndicator: Boolean,
        icon: SumUpHeaderBarIcon.Action,
        enabled: Boolean,
        showStatusDot: Boolean,
        testTag: String?,
    ) {
        (_actions ?: mutableListOf<SumUpHeaderBarAction>().also { _actions = it }).add(
            SumUpHeaderBarAction(
                iconButtonComposable = { behavior, colors ->
                    SumUpHeaderBarActionIconButton(
                        icon = icon,
                        enabled = enabled,
                        showStatusDot = showStatusDot,
                        showOverlayProgressIndicator = showProgressIndicator,
                        behavior = behavior,
                        colors = colors,
                        testTag = testTag,
                        onClick = onClick,
                    )
                },
                dropDownMenuItemComposable = { _, menuItemContentColors ->
                    SumUpHeaderBarActionDropDownMenuItem(
                        icon = icon,
                        enabled = enabled,
                        testTag = testTag,
                        showStatusDot = showStatusDot,
                        menuItemContentColors = menuItemContentColors,
                        showProgressIndicator = showProgressIndicator,
                        onClick = onClick,
                    )
                },
            ),
        )
    }

    /**
     * Action that opens its own dropdown instead of running a callback; both its bar button and
     * its overflow item only set the shared open state to true.
     */
    override fun action(
        menuContent: @Composable (MutableState<Boolean>) -> Unit,
        menuProperties: PopupProperties,
        icon: SumUpHeaderBarIcon.Action,
        enabled: Boolean,
        showStatusDot: Boolean,
        testTag: String?,
    ) {
        // Created once per action() call rather than remembered in composition, so it lives as
        // long as this SumUpHeaderBarAction. The button, the overflow item and
        // dropDownMenuComposable all capture this same object, which is why opening from either
        // place shows the same menu.
        val actionDropDownMenuState = mutableStateOf(false)

        (_actions ?: mutableListOf<SumUpHeaderBarAction>().also { _actions = it }).add(
            SumUpHeaderBarAction(
                iconButtonComposable = { behavior, colors ->
                    val onClick = remember(actionDropDownMenuState) {
                        { actionDropDownMenuState.value = true }
                    }

                    SumUpHeaderBarActionIconButton(
                        icon = icon,
                        enabled = enabled,
                        showStatusDot = showStatusDot,
                        showOverlayProgressIndicator = false,
                        behavior = behavior,
                        colors = colors,
                        testTag = testTag,
                        onClick = onClick,
                    )
                },
                dropDownMenuItemComposable = { dropDownMenuState, menuItemContentColors ->
                    // Close the overflow menu and open this action's own menu
                    val onClick = remember(
                        dropDownMenuState, actionDropDownMenuState
                    ) {
                        {
                            dropDownMenuState.value = false
                            actionDropDownMenuState.value = true
                        }
                    }
                    SumUpHeaderBarActionDropDownMenuItem(
                        icon = icon,
                        enabled = enabled,
                        testTag = testTag,
                        showStatusDot = showStatusDot,
                        menuItemContentColors = menuItemContentColors,
                        showChevron = true,
                        onClick = onClick,
                    )
                },
                dropDownMenuComposable = {
                    val onDismissRequest = remember(actionDropDownMenuState) {
                        { actionDropDownMenuState.value = false }
                    }
                    val expanded = actionDropDownMenuState.value
                    DropdownMenu(
                        expanded = expanded,
                        onDismissRequest = onDismissRequest,
                        offset = SumUpHeaderBarDefaults.actionIconButtonMenuDpOffset,
                        shadowElevation = SumUpHeaderBarMenuDefaults.shadowElevation,
                        containerColor = SumUpHeaderBarMenuDefaults.containerColor,
                        properties = menuProperties,
                    ) {
                        // menuContent receives the open state so its items can set it to false
                        // after a choice. Apart from that, only onDismissRequest closes this menu.
                        menuContent(actionDropDownMenuState)
                    }
                },
            ),
        )
    }
}

/**
 * Draws an action in the bar: the icon button, plus a status dot overlaid in the same TopStart Box
 * when requested.
 */
@Composable
private fun SumUpHeaderBarActionIconButton(
    icon: SumUpHeaderBarIcon.Action,
    enabled: Boolean,
    showStatusDot: Boolean,
    showOverlayProgressIndicator: Boolean,
    behavior: SumUpHeaderBarScrollBehavior?,
    colors: SumUpHeaderBarColors,
    testTag: String?,
    onClick: () -> Unit,
) {
    // One interaction source shared by the button and the dot, so the dot's press scaling follows
    // presses on the button.
    val interactionSource = remember { MutableInteractionSource() }
    Box(contentAlignment = Alignment.TopStart) {
        // The test tag is applied only when it is non-empty; a null or empty tag leaves the
        // semantics unchanged.
        SumUpHeaderBarIconButton(
            onClick = onClick,
            icon = ImageVector.vectorResource(icon.iconResId),
            contentDescription = icon.contentDescription(),
            modifier = Modifier.semantics { if (!testTag.isNullOrEmpty()) this.testTag = testTag },
            enabled = enabled,
            showProgressIndicator = showOverlayProgressIndicator,
            colors = colors.buttonColors,
            interactionSource = interactionSource,
        )
        // The dot is hidden while the progress overlay is shown, even if showStatusDot is true.
        if (showStatusDot && !showOverlayProgressIndicator) {
            // Without a scroll behavior the fraction is 0f, so the ring uses the expanded
            // container color. With one, the ring follows the bar's container color as it
            // collapses, keeping the ring the same color as the bar behind it.
            val collapsedFraction = behavior?.state?.collapsedFraction ?: 0f
            val borderColor = colors.containerColor(collapsedFraction)
            val isPressed by interactionSource.collectIsPressedAsState()
            // Shrinks to 0.9 while pressed and back to 1 on release, over 100 ms.
            val scale by animateFloatAsState(
                targetValue = if (isPressed) .9f else 1f,
                animationSpec = tween(100),
                label = "pressHeaderBarButtonStatusDotScale",
            )
            // The dot starts centred, and start and bottom padding of iconSize × scale push it
            // toward the top end of the icon. At scale 0.9 the offset is 90% of the icon size, so
            // the dot moves inward along with the shrinking button. The inner padding after the
            // border insets the dot's fill by the border width, so the ring does not cover it.
            SumUpStatusDot(
                modifier = Modifier
                    .align(alignment = Alignment.Center)
                    .padding(
                        start = SumUpHeaderBarButtonDefaults.iconSize * scale,
                        bottom = SumUpHeaderBarButtonDefaults.iconSize * scale,
                    )
                    .scale(scale)
                    .size(size = SumUpHeaderBarDefaults.actionStatusDotSize)
                    .border(
                        width = CircuitUi.BorderWidth.kilo,
                        color = borderColor,
                        shape = RoundedCornerShape(percent = 50),
                    )
                    .padding(all = CircuitUi.BorderWidth.kilo),
                style = SumUpStatusDotStyle.Promo,
            )
        }
    }
}

/**
 * Draws an action as a dropdown row. Text, icon and spinner share one animated content color
 * derived from enabled, the interaction state and loading.
 */
@Composable
internal fun SumUpHeaderBarActionDropDownMenuItem(
    icon: SumUpHeaderBarIcon.Action,
    enabled: Boolean,
    testTag: String?,
    menuItemContentColors: SumUpHeaderBarMenuItemContentColors,
    showStatusDot: Boolean = false,
    showProgressIndicator: Boolean = false,
    showChevron: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    onClick: () -> Unit,
) {
    // Pressed, focused and hovered are read from the same source passed to DropdownMenuItem, so
    // the color reacts to that row's own interactions.
    val isPressed by interactionSource.collectIsPressedAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Each state change animates the content color over 100 ms instead of switching instantly.
    // showProgressIndicator is passed as the loading flag so the color can reflect loading.
    val contentColor by animateColorAsState(
        targetValue = menuItemContentColors
            .color(
                enabled = enabled,
                isPressed = isPressed,
                isFocused = isFocused,
                isHovered = isHovered,
                showLoadingIndicator = showProgressIndicator,
            )
            .value,
        animationSpec = tween(100),
        label = "headerBarMenuStateChangeContentColorAnimation",
    )
    // The row is disabled while loading, so it cannot be clicked twice during progress. The text
    // gets end padding only when there is no chevron, and the chevron appears only for menu
    // actions.
    DropdownMenuItem(
        modifier = Modifier.semantics(mergeDescendants = true) {
            // Descendants are merged and the row is exposed as a button, so accessibility services
            // read the label and role as one element; the icon has no content description of its
            // own.
            role = Role.Button
            if (!testTag.isNullOrEmpty()) this.testTag = testTag
        },
        text = {
            SumUpBodyText(
                text = icon.contentDescription(),
                modifier = if (!showChevron) Modifier.padding(end = CircuitUi.Spaces.kilo) else Modifier,
                color = contentColor,
            )
        },
        onClick = onClick,
        leadingIcon = {
            if (showProgressIndicator) {
                // While loading, the spinner replaces the icon entirely, so no status dot is
                // shown. Its track is transparent, so only the moving arc is visible.
                CircularProgressIndicator(
                    modifier = Modifier.size(SumUpHeaderBarMenuDefaults.progressIndicatorSize),
                    color = contentColor,
                    strokeWidth = SumUpHeaderBarMenuDefaults.progressIndicatorStrokeWidth,
                    trackColor = Color.Transparent,
                    strokeCap = StrokeCap.Round,
                )
            } else {
                // TopStart Box so the status dot can be aligned to the icon's top-end corner
                // independently of the icon.
                Box(contentAlignment = Alignment.TopStart) {
                    Icon(
                        imageVector = ImageVector.vectorResource(icon.iconResId),
                        contentDescription = null,
                        modifier = Modifier.size(SumUpHeaderBarMenuDefaults.iconSize),
                        tint = contentColor,
                    )
                    // The ring here uses the theme's surface color, whereas the bar button's ring
                    // follows the bar's container color.
                    if (showStatusDot) {
                        SumUpStatusDot(
                            modifier = Modifier
                                .align(alignment = Alignment.TopEnd)
                                .size(size = SumUpHeaderBarDefaults.actionStatusDotSize)
                                .border(
                                    width = CircuitUi.BorderWidth.kilo,
                                    color = MaterialTheme.colorScheme.surface,
                                    shape = RoundedCornerShape(percent = 50),
                                )
                                .padding(all = CircuitUi.BorderWidth.kilo),
                            style = SumUpStatusDotStyle.Promo,
                        )
                    }
                }
            }
        },
        trailingIcon = if (showChevron) { { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null) } } else null,
        enabled = enabled && !showProgressIndicator,
        interactionSource = interactionSource,
    )
}
