/*
 * Maps the older icon-button API onto the current SumUpButton. The drawable resource is loaded as
 * an ImageVector, and the legacy ButtonSize and SumUpButtonType are translated to the new size and
 * prominence. enabled and onClick pass through unchanged.
 */
package com.fenvevo.designlib.circuitui.compose.component

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import com.fenvevo.designlib.circuitui.components.SumUpButtonBase
import com.fenvevo.designlib.circuitui.components.button.SumUpButtonProminence
import com.fenvevo.designlib.circuitui.components.button.SumUpButtonSize
import com.fenvevo.designlib.circuitui.models.SumUpButtonType

/**
 * Icon button of the older button API, drawn by the current
 * [com.fenvevo.designlib.circuitui.components.button.compose.SumUpButton].
 *
 * @param leadingIcon a vector drawable.
 */
@Composable
public fun SumUpButton(
    modifier: Modifier = Modifier,
    @DrawableRes leadingIcon: Int,
    style: SumUpButtonType = SumUpButtonType.PRIMARY,
    size: SumUpButtonBase.ButtonSize = SumUpButtonBase.ButtonSize.KILO,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The full package name selects the other SumUpButton instead of this function, which has the
    // same name.
    com.fenvevo.designlib.circuitui.components.button.compose.SumUpButton(
        onClick = onClick,
        modifier = modifier,
        icon = ImageVector.vectorResource(leadingIcon),
        enabled = enabled,
        size = when (size) {
            // This when has no else branch and is exhaustive over ButtonSize with a single branch,
            // so every legacy size becomes Small. Adding an enum entry would stop this compiling
            // until it is mapped.
            SumUpButtonBase.ButtonSize.KILO -> SumUpButtonSize.Small
        },
        prominence = when (style) {
            // The three legacy types map one-to-one to prominences. As with size, there is no else
            // branch, so a new type must be added here.
            SumUpButtonType.PRIMARY -> SumUpButtonProminence.Primary
            SumUpButtonType.SECONDARY -> SumUpButtonProminence.Secondary
            SumUpButtonType.TERTIARY -> SumUpButtonProminence.Tertiary
        },
    )
}
