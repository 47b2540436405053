package com.fenvevo.designlib.circuitui.components.listitem.compose.trailing

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.ripple
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties

import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpBodyText
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextDecoration
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextWeight

/**
 * Trailing composable with value, details and 3-dots menu (kebab menu)
 *
 * @param value The text value
 * @param details The optional details text
 * @param menuIconContentDescription The menu icon content description for talkback
 * @param modifier The modifier to be applied to the row holding the texts and the menu icon
 * @param valueTextColor The value text color
 * @param valueTextDecoration The value text decoration
 * @param valueTextWeight The value text weight
 * @param detailsTextColor The details text color
 * @param detailsTextDecoration The details text decoration
 * @param detailsTextWeight The details text weight
 * @param menuIconEnabled Whether the menu icon can be clicked; also selects the icon tint
 * @param menuOffset The menu offsets
 * @param menuProperties The menu popup properties
 * @param menuContent The menu content:
 *  The receiver is the `ColumnScope` of the dropdown menu
 *  The parameter is the [MutableState] to control the state of the menu `DropDownMenu#onDismissRequest`
 *  menuContent example:
 * ```
 * menuContent = { dropDownMenuState ->
 *   DropdownMenuItem(
 *       text = {
 *           Text(text = "Label1")
 *       },
 *       onClick = {
 *           // Do some action here
 *           dropDownMenuState.value = false
 *       },
 *   )
 *   DropdownMenuItem(
 *       text = {
 *           Text(text = "Label2")
 *       },
 *       onClick = {
 *           // Do some action here
 *           dropDownMenuState.value = false
 *       },
 *   )
 *   DropdownMenuItem(
 *       text = {
 *           Text(text = "Label3")
 *       },
 *       onClick = {
 *           // Do some action here
 *           dropDownMenuState.value = false
 *       },
 *   )
 * }
 * ```
 */
@Composable
fun SumUpTrailingScope.SumUpListItemTrailingValueDetailsMenu(
    value: String,
    details: String?,
    menuIconContentDescription: String,
    modifier: Modifier = Modifier,
    valueTextColor: Color = CircuitUi.Colors.Foregrounds.normal,
    valueTextDecoration: SumUpTextDecoration = SumUpTextDecoration.None,
    valueTextWeight: SumUpTextWeight.Body = SumUpTextWeight.Body.Semibold,
    detailsTextColor: Color = CircuitUi.Colors.Foregrounds.subtle,
    detailsTextDecoration: SumUpTextDecoration = SumUpTextDecoration.None,
    detailsTextWeight: SumUpTextWeight.Body = SumUpTextWeight.Body.Regular,
    menuIconEnabled: Boolean = true,
    menuOffset: DpOffset = SumUpListItemTrailingMenuDefaults.menuOffset,
    menuProperties: PopupProperties = PopupProperties(focusable = true),
    menuContent: @Composable ColumnScope.(MutableState<Boolean>) -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // End alignment keeps value and details right-aligned against the menu icon regardless of
        // their widths.
        Column(
            modifier = Modifier.padding(vertical = CircuitUi.Spaces.kilo),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            SumUpBodyText(
                text = value,
                color = valueTextColor,
                size = SumUpTextSize.Body.M,
                weight = valueTextWeight,
                decoration = valueTextDecoration,
                textAlign = TextAlign.End,
            )
            // A null details value still composes an empty text with its 2.dp vertical padding, so
            // the details slot stays in the layout instead of being removed.
            SumUpBodyText(
                text = details.orEmpty(),
                modifier = Modifier.padding(
                    vertical = 2.dp,
                ),
                color = detailsTextColor,
                size = SumUpTextSize.Body.S,
                weight = detailsTextWeight,
                decoration = detailsTextDecoration,
                textAlign = TextAlign.End,
            )
        }
        // Only the icon click sets this to true. Only onDismissRequest or menuContent set it back
        // to false. Remembering it keeps the open state across recompositions.
        val dropDownMenuState = remember { mutableStateOf(false) }
        // Remembered so the same interaction source, and its ripple state, survives recomposition.
        val source = remember { MutableInteractionSource() }
        // Unbounded ripple around the menu icon
        val indication = ripple(
            bounded = false,
            radius = SumUpListItemTrailingMenuDefaults.menuIconRippleRadius,
        )
        // The Box anchors the DropdownMenu to the icon's top-start corner; menuOffset is applied
        // relative to that anchor.
        Box(contentAlignment = Alignment.TopStart) {
            // Order matters: minimumInteractiveComponentSize comes first so the touch target grows
            // around the padded icon. clickable comes after size, so the click bounds match the
            // icon. The unbounded ripple can then draw past those bounds up to its radius.
            val menuIconModifier = Modifier
                .minimumInteractiveComponentSize()
                .padding(end = CircuitUi.Spaces.bit)
                .size(SumUpListItemTrailingMenuDefaults.menuIconSize)
                .clickable(
                    interactionSource = source,
                    indication = indication,
                    enabled = menuIconEnabled,
                    role = Role.Button,
                    onClick = { dropDownMenuState.value = true },
                )
                .semantics {
                    // The description is set here on the clickable node, and the Image passes
                    // null. TalkBack therefore announces the button once, with the Button role,
                    // and not the image separately.
                    contentDescription = menuIconContentDescription
                }
            // The tint follows menuIconEnabled so the icon looks disabled exactly when clickable
            // ignores clicks.
            Image(
                painter = painterResource(R.drawable.sumup_ic_more_android_24),
                contentDescription = null,
                modifier = menuIconModifier,
                colorFilter = ColorFilter.tint(
                    if (menuIconEnabled) CircuitUi.Colors.Foregrounds.normal else CircuitUi.Colors
                        .Foregrounds
                        .Normal
                        .disabled,
                ),
            )
            // Reading dropDownMenuState.value here makes the menu show or hide on recomposition
            // whenever the state changes.
            DropdownMenu(
                expanded = dropDownMenuState.value,
                onDismissRequest = { dropDownMenuState.value = false },
                offset = menuOffset,
                properties = menuProperties,
                containerColor = CircuitUi.Colors.Backgrounds.normal,
                shadowElevation = SumUpListItemTrailingMenuDefaults.menuShadowElevation,
            ) {
                // The same state object is handed to the caller. An item's onClick must set it to
                // false itself, or the menu stays open after the click.
                menuContent(dropDownMenuState)
            }
        }
    }
}

@Composable
@Preview
private fun SumUpListItemTrailingValueDetailsMenuPreview() {
    OneDesignLanguageTheme {
        // The function is an extension on SumUpTrailingScope, so the preview supplies the receiver
        // through an empty anonymous implementation.
        with(object : SumUpTrailingScope {}) {
            SumUpListItemTrailingValueDetailsMenu(
                value = "$ 59.99",
                details = "6 tx",
                menuIconContentDescription = "Menu",
            ) { dropDownMenuState ->
                DropdownMenuItem(
                    text = { Text(text = "View pending installments") },
                    onClick = {
                        // Do some action
                        dropDownMenuState.value = false
                    },
                )
                // Each item closes the menu after its action by resetting the shared state.
                DropdownMenuItem(
                    text = { Text(text = "Cancel installments") },
                    onClick = {
                        // Do some action
                        dropDownMenuState.value = false
                    },
                )
            }
        }
    }
}

@Composable
@Preview
private fun SumUpListItemTrailingValueWithoutDetailsMenuPreview() {
    OneDesignLanguageTheme {
        with(object : SumUpTrailingScope {}) {
            // With details = null, this preview shows the layout with only the empty details slot
            // below the value.
            SumUpListItemTrailingValueDetailsMenu(
                value = "$ 59.99",
                details = null,
                menuIconContentDescription = "Menu",
            ) { dropDownMenuState ->
                DropdownMenuItem(
                    text = { Text(text = "View pending installments") },
                    onClick = {
                        // Do some action
                        dropDownMenuState.value = false
                    },
                )
                DropdownMenuItem(
                    text = { Text(text = "Cancel installments") },
                    onClick = {
                        // Do some action
                        dropDownMenuState.value = false
                    },
                )
            }
        }
    }
}
