/*
 * Feeds the preview tool one value per SumUpStatusDotStyle entry, in declaration order.
 */
package com.fenvevo.designlib.circuitui.components.status.dot.compose

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.fenvevo.designlib.circuitui.components.status.dot.SumUpStatusDotStyle

/**
 * Every status-dot style, for the dot's preview.
 */
public class StatusDotStylePreviewParameterProvider : PreviewParameterProvider<SumUpStatusDotStyle> {
    /**
     * Built from entries, so a new style appears in previews without edits here.
     */
    override val values: Sequence<SumUpStatusDotStyle> = SumUpStatusDotStyle.entries.asSequence()
}
