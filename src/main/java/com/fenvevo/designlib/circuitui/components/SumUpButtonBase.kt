package com.fenvevo.designlib.circuitui.components

/**
 * Shared settings of the older button API.
 */
public object SumUpButtonBase {
    /**
     * Button sizes of the older button API.
     */
    public enum class ButtonSize {
        KILO,
    }
}
