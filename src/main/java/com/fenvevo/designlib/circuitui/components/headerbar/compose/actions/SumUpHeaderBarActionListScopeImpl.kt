package com.fenvevo.designlib.circuitui.components.headerbar.compose.actions

import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.PopupProperties
import com.fenvevo.designlib.circuitui.components.headerbar.compose.SumUpHeaderBarDefaults
import com.fenvevo.designlib.circuitui.components.headerbar.compose.SumUpHeaderBarIcon
import com.fenvevo.designlib.circuitui.components.headerbar.compose.menu.SumUpHeaderBarMenuDefaults

/**
 * Each action call appends one entry in call order, with no check for duplicates. Every entry
 * holds both an icon-button and an overflow-item renderer, so the bar can show it either way.
 */
internal class SumUpHeaderBarActionListScopeImpl : SumUpHeaderBarActionListScope {
    /**
     * Stays null until the first action is added, so a scope with no actions never allocates a
     * list.
     */
    private var _actions: MutableList<SumUpHeaderBarAction>? = null

    /**
     * Returns the backing list itself rather than a copy, so actions added later are visible
     * through it.
     */
    val actions: List<SumUpHeaderBarAction>
        get() = _actions ?: emptyList()

    /**
     * Plain action. The icon button never shows the progress overlay.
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
                            dropDownMenuState.value = false
                            // Because the flag is cleared first, onClick already runs with the
                            // overflow menu collapsed.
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
     * Here the overflow item gets onClick unchanged and ignores the overflow menu state, so
     * choosing it does not set that state to false.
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
     * This action opens its own DropdownMenu, from the icon button or from the overflow item.
     */
    override fun action(
        menuContent: @Composable (MutableState<Boolean>) -> Unit,
        menuProperties: PopupProperties,
        icon: SumUpHeaderBarIcon.Action,
        enabled: Boolean,
        showStatusDot: Boolean,
        testTag: String?,
    ) {
        // Created once per call and captured by all three renderers. The icon button, the overflow
        // item and the menu therefore read and write the same expanded flag.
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
                dropDownMenuItemComposable = { dropDownMenuState, menuItemContentColor ->
                    // Close the overflow menu and open this action's own menu
                    val onClick = remember(
                        dropDownMenuState, actionDropDownMenuState
                    ) {
                        {
                            dropDownMenuState.value = false
                            // Both writes happen in one handler, so the overflow menu closes and
                            // this menu opens on the same recomposition.
                            actionDropDownMenuState.value = true
                        }
                    }
                    SumUpHeaderBarActionDropDownMenuItem(
                        icon = icon,
                        enabled = enabled,
                        testTag = testTag,
                        showStatusDot = showStatusDot,
                        menuItemContentColors = menuItemContentColor,
                        destructive = true,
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
                        // menuContent gets the same state so its items can set it to false and
                        // close the menu.
                        menuContent(actionDropDownMenuState)
                    }
                },
            ),
        )
    }
}
