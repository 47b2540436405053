/*
 * Holds the older toast description without test ids and converts it to the testable state. Each
 * nullable text or button maps to its testable counterpart only when present, so null stays null.
 */
package com.fenvevo.designlib.circuitui.components.notification

import com.fenvevo.designlib.circuitui.components.button.SumUpButtonProminence
import com.fenvevo.designlib.circuitui.models.SumUpNotificationToastStyle

/**
 * The older state of [SumUpNotificationToast], without test ids.
 *
 * @param isDismissible shows the dismiss "x", which calls [onDismissClicked].
 */
public data class SumUpNotificationToastState(
    val title: String? = null,
    val description: String? = null,
    val style: SumUpNotificationToastStyle = SumUpNotificationToastStyle.Notify,
    val isDismissible: Boolean = true,
    val actionButton: ActionButton? = null,
    val onDismissClicked: () -> Unit = {},
) {
    public data class ActionButton(
        val text: String,
        val onClick: () -> Unit,
        val buttonProminence: SumUpButtonProminence = SumUpButtonProminence.Primary,
    )

    /**
     * The same toast as a [SumUpNotificationTestableToastState] with no test ids.
     */
    public fun toTestableState(): SumUpNotificationTestableToastState = SumUpNotificationTestableToastState(
        style = style,
        title = title?.let { SumUpNotificationTestableToastState.Text(it) },
        description = description?.let { SumUpNotificationTestableToastState.Text(it) },
        actionButton = actionButton?.let {
            // No size is passed, so the converted button takes the default Small size, and its
            // text's test id stays null.
            SumUpNotificationTestableToastState.ActionButton(
                text = SumUpNotificationTestableToastState.Text(it.text),
                onClick = it.onClick,
                buttonProminence = it.buttonProminence,
            )
        },
        dismissButton = if (isDismissible) {
            // The dismissible flag becomes the presence of a DismissButton, which takes over the
            // callback; that callback defaults to a no-op.
            SumUpNotificationTestableToastState.DismissButton(onDismissClicked = onDismissClicked)
        } else {
            // When the toast isn't dismissible, this stays null, so no dismiss "x" is shown and
            // onDismissClicked is dropped.
            null
        },
    )
}
