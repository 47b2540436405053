/*
 * Holds Circuit UI's design tokens as nested objects: fixed Dp spacing, border widths and corner
 * radii, a shape built from one radius, and colour tokens grouped by role and state. Size tokens
 * are plain constants that can be used anywhere. Each colour is a composable getter that calls
 * colorFromAttr on a theme attribute every time it is read. Colours are therefore not cached and
 * can only be read during composition.
 */
package com.fenvevo.designlib.circuitui.compose.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.compose.util.colorFromAttr

/**
 * The design tokens of Circuit UI.
 *
 * Sizes are plain values. Colours are read from the theme of the hosting context (the
 * `circuitUi_tokens_*` attributes that `Theme.CircuitUi` and `Theme.CircuitUi.BrandRefresh` set),
 * so they work only from composable code and follow a theme change on recomposition.
 */
public object CircuitUi {

    /**
     * Spacing scale, smallest to largest.
     */
    public object Spaces {
        /**
         * The spacing values grow in uneven steps: 4, 8, 12 and 16, then by 8 up to 48. The names
         * give an order of size but no fixed ratio.
         */
        public val bit: Dp = 4.dp
        public val byte: Dp = 8.dp
        public val kilo: Dp = 12.dp
        public val mega: Dp = 16.dp
        public val giga: Dp = 24.dp
        public val tera: Dp = 32.dp
        public val peta: Dp = 40.dp
        /**
         * exa, 48 dp, is also the size of the stories loading spinner.
         */
        public val exa: Dp = 48.dp
    }

    /**
     * Border widths reuse the kilo and mega names from Spaces, but with their own values.
     */
    public object BorderWidth {
        public val kilo: Dp = 1.dp
        public val mega: Dp = 2.dp
    }

    /**
     * Corner radii. kilo is the radius Shapes.medium is built from.
     */
    public object CornerRadius {
        public val byte: Dp = 8.dp
        public val kilo: Dp = 12.dp
    }

    public object Shapes {
        /**
         * The shape is created once from CornerRadius.kilo, so every corner is 12 dp whatever the
         * size of the component.
         */
        public val medium: Shape = RoundedCornerShape(CornerRadius.kilo)
    }

    /**
     * Colour tokens by role: [Backgrounds], [Foregrounds] and [Borders]; a nested object holds the
     * states (disabled, hovered, pressed) of the token of the same name.
     */
    public object Colors {
        public object Backgrounds {
            /**
             * Each getter resolves its attribute at read time. Storing the result in an ordinary
             * field would fix it to the theme current at that moment, and the value would not
             * follow a theme change.
             */
            public val danger: Color @Composable get() = R.attr.circuitUi_tokens_background_Danger.colorFromAttr()
            public val normal: Color @Composable get() = R.attr.circuitUi_tokens_background_Normal.colorFromAttr()
            public val strong: Color @Composable get() = R.attr.circuitUi_tokens_background_Strong.colorFromAttr()
            public val subtle: Color @Composable get() = R.attr.circuitUi_tokens_background_Subtle.colorFromAttr()
            public val success: Color @Composable get() = R.attr.circuitUi_tokens_background_Success.colorFromAttr()
            public val warning: Color @Composable get() = R.attr.circuitUi_tokens_background_Warning.colorFromAttr()
            public val white: Color @Composable get() = R.attr.circuitUi_tokens_background_White.colorFromAttr()
            /**
             * Accent has only a strong variant here. The hovered and pressed states of that
             * variant sit one level deeper, in Strong.
             */
            public object Accent {
                public val strong: Color @Composable get() = R.attr.circuitUi_tokens_background_Accent_Strong.colorFromAttr()
                public object Strong {
                    public val hovered: Color @Composable get() = R.attr.circuitUi_tokens_background_Accent_Strong_Hovered.colorFromAttr()
                    public val pressed: Color @Composable get() = R.attr.circuitUi_tokens_background_Accent_Strong_Pressed.colorFromAttr()
                }
            }
            /**
             * Disabled, hovered and pressed belong to the danger token above. onStrong and strong
             * are further tokens, and the nested Strong object holds the states of strong.
             */
            public object Danger {
                public val disabled: Color @Composable get() = R.attr.circuitUi_tokens_background_Danger_Disabled.colorFromAttr()
                public val hovered: Color @Composable get() = R.attr.circuitUi_tokens_background_Danger_Hovered.colorFromAttr()
                public val onStrong: Color @Composable get() = R.attr.circuitUi_tokens_background_Danger_OnStrong.colorFromAttr()
                public val pressed: Color @Composable get() = R.attr.circuitUi_tokens_background_Danger_Pressed.colorFromAttr()
                public val strong: Color @Composable get() = R.attr.circuitUi_tokens_background_Danger_Strong.colorFromAttr()
                public object Strong {
                    public val disabled: Color @Composable get() = R.attr.circuitUi_tokens_background_Danger_Strong_Disabled.colorFromAttr()
                    public val hovered: Color @Composable get() = R.attr.circuitUi_tokens_background_Danger_Strong_Hovered.colorFromAttr()
                    public val pressed: Color @Composable get() = R.attr.circuitUi_tokens_background_Danger_Strong_Pressed.colorFromAttr()
                }
            }
            /**
             * Only the disabled state of highlight is a token in this object.
             */
            public object Highlight {
                public val disabled: Color @Composable get() = R.attr.circuitUi_tokens_background_Highlight_Disabled.colorFromAttr()
            }
            /**
             * These are the states of normal. Subtle below lacks a pressed state, and Warning
             * holds only onStrong.
             */
            public object Normal {
                public val disabled: Color @Composable get() = R.attr.circuitUi_tokens_background_Normal_Disabled.colorFromAttr()
                public val hovered: Color @Composable get() = R.attr.circuitUi_tokens_background_Normal_Hovered.colorFromAttr()
                public val pressed: Color @Composable get() = R.attr.circuitUi_tokens_background_Normal_Pressed.colorFromAttr()
            }
            public object Strong {
                public val disabled: Color @Composable get() = R.attr.circuitUi_tokens_background_Strong_Disabled.colorFromAttr()
                public val hovered: Color @Composable get() = R.attr.circuitUi_tokens_background_Strong_Hovered.colorFromAttr()
                public val pressed: Color @Composable get() = R.attr.circuitUi_tokens_background_Strong_Pressed.colorFromAttr()
            }
            public object Subtle {
                public val disabled: Color @Composable get() = R.attr.circuitUi_tokens_background_Subtle_Disabled.colorFromAttr()
                public val hovered: Color @Composable get() = R.attr.circuitUi_tokens_background_Subtle_Hovered.colorFromAttr()
            }
            public object Warning {
                public val onStrong: Color @Composable get() = R.attr.circuitUi_tokens_background_Warning_OnStrong.colorFromAttr()
            }
        }
        /**
         * Border colours. focus, accent, success and warning have no state objects. Danger and
         * Normal have hovered and pressed, and only Normal has disabled.
         */
        public object Borders {
            public val accent: Color @Composable get() = R.attr.circuitUi_tokens_border_Accent.colorFromAttr()
            public val danger: Color @Composable get() = R.attr.circuitUi_tokens_border_Danger.colorFromAttr()
            public val focus: Color @Composable get() = R.attr.circuitUi_tokens_border_Focus.colorFromAttr()
            public val normal: Color @Composable get() = R.attr.circuitUi_tokens_border_Normal.colorFromAttr()
            public val success: Color @Composable get() = R.attr.circuitUi_tokens_border_Success.colorFromAttr()
            public val warning: Color @Composable get() = R.attr.circuitUi_tokens_border_Warning.colorFromAttr()
            public object Danger {
                public val hovered: Color @Composable get() = R.attr.circuitUi_tokens_border_Danger_Hovered.colorFromAttr()
                public val pressed: Color @Composable get() = R.attr.circuitUi_tokens_border_Danger_Pressed.colorFromAttr()
            }
            public object Normal {
                public val disabled: Color @Composable get() = R.attr.circuitUi_tokens_border_Normal_Disabled.colorFromAttr()
                public val hovered: Color @Composable get() = R.attr.circuitUi_tokens_border_Normal_Hovered.colorFromAttr()
                public val pressed: Color @Composable get() = R.attr.circuitUi_tokens_border_Normal_Pressed.colorFromAttr()
            }
        }
        /**
         * Foreground colours. textSecondary and the status tokens accent, success and warning have
         * no state objects. Danger, Normal and OnStrong each have disabled, hovered and pressed.
         */
        public object Foregrounds {
            public val accent: Color @Composable get() = R.attr.circuitUi_tokens_foreground_Accent.colorFromAttr()
            public val danger: Color @Composable get() = R.attr.circuitUi_tokens_foreground_Danger.colorFromAttr()
            public val normal: Color @Composable get() = R.attr.circuitUi_tokens_foreground_Normal.colorFromAttr()
            /**
             * The disabled, hovered and pressed states of onStrong are in the OnStrong object
             * below.
             */
            public val onStrong: Color @Composable get() = R.attr.circuitUi_tokens_foreground_OnStrong.colorFromAttr()
            public val subtle: Color @Composable get() = R.attr.circuitUi_tokens_foreground_Subtle.colorFromAttr()
            public val success: Color @Composable get() = R.attr.circuitUi_tokens_foreground_Success.colorFromAttr()
            public val textSecondary: Color @Composable get() = R.attr.circuitUi_tokens_foreground_TextSecondary.colorFromAttr()
            public val warning: Color @Composable get() = R.attr.circuitUi_tokens_foreground_Warning.colorFromAttr()
            public object Danger {
                public val disabled: Color @Composable get() = R.attr.circuitUi_tokens_foreground_Danger_Disabled.colorFromAttr()
                public val hovered: Color @Composable get() = R.attr.circuitUi_tokens_foreground_Danger_Hovered.colorFromAttr()
                public val pressed: Color @Composable get() = R.attr.circuitUi_tokens_foreground_Danger_Pressed.colorFromAttr()
            }
            public object Normal {
                public val disabled: Color @Composable get() = R.attr.circuitUi_tokens_foreground_Normal_Disabled.colorFromAttr()
                public val hovered: Color @Composable get() = R.attr.circuitUi_tokens_foreground_Normal_Hovered.colorFromAttr()
                public val pressed: Color @Composable get() = R.attr.circuitUi_tokens_foreground_Normal_Pressed.colorFromAttr()
            }
            /**
             * Each state reads its own theme attribute. A disabled or pressed colour is not
             * derived from the base colour, for example by changing its alpha.
             */
            public object OnStrong {
                public val disabled: Color @Composable get() = R.attr.circuitUi_tokens_foreground_OnStrong_Disabled.colorFromAttr()
                public val hovered: Color @Composable get() = R.attr.circuitUi_tokens_foreground_OnStrong_Hovered.colorFromAttr()
                public val pressed: Color @Composable get() = R.attr.circuitUi_tokens_foreground_OnStrong_Pressed.colorFromAttr()
            }
        }
    }
}
