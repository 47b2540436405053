package com.fenvevo.designlib.circuitui.components.notification

import com.fenvevo.designlib.circuitui.components.button.SumUpButtonProminence
import com.fenvevo.designlib.circuitui.components.button.SumUpButtonSize
import com.fenvevo.designlib.circuitui.models.SumUpNotificationToastStyle

/**
 * What [SumUpNotificationToast] shows, with a test id for the toast and for each of its parts.
 *
 * @param dismissButton the dismiss "x"; null shows none.
 */
public data class SumUpNotificationTestableToastState(
    val style: SumUpNotificationToastStyle = SumUpNotificationToastStyle.Notify,
    val title: Text? = null,
    val description: Text? = null,
    val actionButton: ActionButton? = null,
    val dismissButton: DismissButton? = null,
    val testId: String? = null,
) {
    /**
     * A localized text and its test id.
     */
    public data class Text(
        val localized: String,
        val testId: String? = null,
    )

    /**
     * The call-to-action button; its test id is the one of [text].
     */
    public data class ActionButton(
        val text: Text,
        val onClick: () -> Unit,
        val buttonSize: SumUpButtonSize = SumUpButtonSize.Small,
        val buttonProminence: SumUpButtonProminence = SumUpButtonProminence.Primary,
    )

    public data class DismissButton(
        val onDismissClicked: () -> Unit,
        val testId: String? = null,
    )
}
