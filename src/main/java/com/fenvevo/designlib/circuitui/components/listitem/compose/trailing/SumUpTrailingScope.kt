package com.fenvevo.designlib.circuitui.components.listitem.compose.trailing

/**
 * Receiver of the trailing slot of a list item: the trailing composables are extensions on it, so
 * they are offered only where a list item takes trailing content.
 */
public interface SumUpTrailingScope
