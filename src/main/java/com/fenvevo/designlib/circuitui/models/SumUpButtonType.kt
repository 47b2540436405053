package com.fenvevo.designlib.circuitui.models

/**
 * Button emphasis of the older button API, highest first.
 */
public enum class SumUpButtonType {
    PRIMARY,
    SECONDARY,
    TERTIARY,
}
