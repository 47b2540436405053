package com.fenvevo.designlib.circuitui.models

/**
 * Styles of the notification toast. The `OnStrong` styles are for toasts on a strong (dark)
 * background.
 */
public enum class SumUpNotificationToastStyle {
    Confirm,
    Neutral,
    Notify,
    Alert,
    NotifyOnStrong,
    AlertOnStrong,
}
