package com.fenvevo.designlib.circuitui.components.listitem.compose

/**
 * Sizes of the list section header: [M] uses the headline style, [S] the small body style.
 */
public enum class SumUpListItemHeaderSize {
    M,
    S,
}
