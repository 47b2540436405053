/*
 * Maps each of three button emphasis levels to the theme values a button draws with: container,
 * content and border colors as SumUpButtonColors bundles, a focus ring color and offset, and a
 * content shift. Each color getter asks isBrandRefreshThemeApplied and picks, slot by slot,
 * between two token sets from CircuitUi.Colors, so the same level renders differently under the
 * two themes. The getters are composable because they read theme values and LocalDensity, so they
 * must be read during composition. They also rebuild their result on each read rather than caching
 * it. A null color bundle means that layer is not supplied for that level.
 */
package com.fenvevo.designlib.circuitui.components.button

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi
import com.fenvevo.designlib.circuitui.utils.isBrandRefreshThemeApplied

/**
 * Sealed with exactly three data object implementations below, so a when over this type can be
 * exhaustive without an else branch, and adding a level forces every such when to be updated.
 */
public sealed interface SumUpButtonProminence {

    /**
     * A plain, non-composable integer offset, so it can be read outside composition; Primary and
     * Secondary use zero horizontal and 2 vertical, Tertiary zero horizontal and 4 vertical.
     */
    public val contentPressIntOffset: IntOffset

    /**
     * Nullable because Tertiary returns null here, so readers must handle a missing container
     * fill.
     */
    @get:Composable
    public val containerColor: SumUpButtonColors?

    @get:Composable
    public val contentColor: SumUpButtonColors

    /**
     * Nullable because Primary and Tertiary return null; only Secondary supplies a bundle.
     */
    @get:Composable
    public val borderColor: SumUpButtonColors?

    @get:Composable
    public val focusBorderColor: Color

    /**
     * Computed in pixels from dp defaults, so it depends on the current screen density and needs
     * composition to read LocalDensity.
     */
    @get:Composable
    public val focusBorderOffset: Offset

    /**
     * Strong solid filled button with highest emphasis.
     */
    public data object Primary : SumUpButtonProminence {
        /**
         * Stored once on the singleton, unlike the composable getters below, which build a new
         * value on every read.
         */
        override val contentPressIntOffset: IntOffset = IntOffset(0, 2)
        override val containerColor: SumUpButtonColors?
            @Composable get() {
                // Read once and reused for every slot below, so all theme-dependent slots of one
                // bundle come from the same theme answer.
                val brandRefreshThemeApplied = isBrandRefreshThemeApplied()
                // Twelve positional arguments. The first six switch between the refreshed
                // Backgrounds.Strong tokens and the older Accent and Highlight tokens, while the
                // last six use Danger tokens in both themes. Example: with the refresh theme on,
                // the first slot is Backgrounds.strong; with it off, it is
                // Backgrounds.Accent.strong.
                return SumUpButtonColors(
                    if (brandRefreshThemeApplied) {
                        CircuitUi.Colors.Backgrounds.strong
                    } else {
                        CircuitUi.Colors.Backgrounds.Accent.strong
                    },
                    if (brandRefreshThemeApplied) {
                        CircuitUi.Colors.Backgrounds.Strong.disabled
                    } else {
                        CircuitUi.Colors.Backgrounds.Highlight.disabled
                    },
                    if (brandRefreshThemeApplied) {
                        CircuitUi.Colors.Backgrounds.Strong.pressed
                    } else {
                        CircuitUi.Colors.Backgrounds.Accent.Strong.pressed
                    },
                    if (brandRefreshThemeApplied) {
                        // The fourth slot repeats the first slot's choice in both themes, and the
                        // sixth repeats the second, so changing one of a pair without its partner
                        // makes them diverge.
                        CircuitUi.Colors.Backgrounds.strong
                    } else {
                        CircuitUi.Colors.Backgrounds.Accent.strong
                    },
                    if (brandRefreshThemeApplied) {
                        CircuitUi.Colors.Backgrounds.Strong.hovered
                    } else {
                        CircuitUi.Colors.Backgrounds.Accent.Strong.hovered
                    },
                    if (brandRefreshThemeApplied) {
                        CircuitUi.Colors.Backgrounds.Strong.disabled
                    } else {
                        CircuitUi.Colors.Backgrounds.Highlight.disabled
                    },
                    CircuitUi.Colors.Backgrounds.Danger.strong,
                    CircuitUi.Colors.Backgrounds.Danger.disabled,
                    CircuitUi.Colors.Backgrounds.Danger.Strong.pressed,
                    CircuitUi.Colors.Backgrounds.Danger.strong,
                    CircuitUi.Colors.Backgrounds.Danger.Strong.hovered,
                    CircuitUi.Colors.Backgrounds.Danger.disabled,
                )
            }

        override val contentColor: SumUpButtonColors
            @Composable get() {
                // Only the second, third and ninth slots depend on the theme; the others use fixed
                // OnStrong or Danger tokens, and the sixth and twelfth are always
                // Color.Transparent.
                val brandRefreshThemeApplied = isBrandRefreshThemeApplied()
                return SumUpButtonColors(
                    CircuitUi.Colors.Foregrounds.onStrong,
                    if (brandRefreshThemeApplied) CircuitUi.Colors.Foregrounds.OnStrong.disabled else CircuitUi.Colors.Foregrounds.Normal.disabled,
                    if (brandRefreshThemeApplied) CircuitUi.Colors.Foregrounds.OnStrong.pressed else CircuitUi.Colors.Foregrounds.onStrong,
                    CircuitUi.Colors.Foregrounds.onStrong,
                    CircuitUi.Colors.Foregrounds.OnStrong.hovered,
                    Color.Transparent,
                    CircuitUi.Colors.Foregrounds.onStrong,
                    CircuitUi.Colors.Foregrounds.Danger.disabled,
                    if (brandRefreshThemeApplied) CircuitUi.Colors.Foregrounds.OnStrong.pressed else CircuitUi.Colors.Foregrounds.onStrong,
                    CircuitUi.Colors.Foregrounds.onStrong,
                    CircuitUi.Colors.Foregrounds.OnStrong.hovered,
                    Color.Transparent,
                )
            }

        /**
         * Null, so the filled button supplies no border bundle.
         */
        override val borderColor: SumUpButtonColors?
            @Composable get() = null

        /**
         * All three levels return this same focus token, and it does not depend on the theme.
         */
        override val focusBorderColor: Color
            @Composable get() = CircuitUi.Colors.Borders.focus

        override val focusBorderOffset: Offset
            @Composable
            get() {
                // LocalDensity is read here, which is why the getter is composable. toPx converts
                // each dp default to pixels at that density; for example, a 2 dp offset at density
                // 3.0 gives 6f pixels.
                val density = LocalDensity.current
                return with(density) {
                    Offset(
                        x = SumUpButtonDefaults.focusIndicatorHorizontalOffset.toPx(),
                        y = SumUpButtonDefaults.focusIndicatorVerticalOffset.toPx(),
                    )
                }
            }
    }

    /**
     * Medium button with a subtle fill and a border.
     */
    public data object Secondary : SumUpButtonProminence {
        override val contentPressIntOffset: IntOffset = IntOffset(0, 2)
        override val containerColor: SumUpButtonColors?
            @Composable get() {
                // With the refresh theme off, every slot except the third, fifth, ninth and
                // eleventh falls back to Backgrounds.normal, so the fill stays the same across
                // those states. With it on, the slots pick Subtle, Normal or Danger variants
                // instead.
                val brandRefreshThemeApplied = isBrandRefreshThemeApplied()
                // Example: with the refresh theme on, the eleventh slot is
                // Backgrounds.Danger.hovered; with it off, it is Backgrounds.Normal.hovered, the
                // same token the fifth slot uses in that theme.
                return SumUpButtonColors(
                    if (brandRefreshThemeApplied) {
                        CircuitUi.Colors.Backgrounds.subtle
                    } else {
                        CircuitUi.Colors.Backgrounds.normal
                    },
                    if (brandRefreshThemeApplied) {
                        CircuitUi.Colors.Backgrounds.Subtle.disabled
                    } else {
                        CircuitUi.Colors.Backgrounds.normal
                    },
                    CircuitUi.Colors.Backgrounds.Normal.pressed,
                    if (brandRefreshThemeApplied) {
                        CircuitUi.Colors.Backgrounds.subtle
                    } else {
                        CircuitUi.Colors.Backgrounds.normal
                    },
                    if (brandRefreshThemeApplied) {
                        CircuitUi.Colors.Backgrounds.Subtle.hovered
                    } else {
                        CircuitUi.Colors.Backgrounds.Normal.hovered
                    },
                    if (brandRefreshThemeApplied) {
                        CircuitUi.Colors.Backgrounds.Subtle.disabled
                    } else {
                        CircuitUi.Colors.Backgrounds.normal
                    },
                    if (brandRefreshThemeApplied) {
                        CircuitUi.Colors.Backgrounds.subtle
                    } else {
                        CircuitUi.Colors.Backgrounds.normal
                    },
                    if (brandRefreshThemeApplied) {
                        CircuitUi.Colors.Backgrounds.Normal.disabled
                    } else {
                        CircuitUi.Colors.Backgrounds.normal
                    },
                    CircuitUi.Colors.Backgrounds.Danger.pressed,
                    if (brandRefreshThemeApplied) {
                        CircuitUi.Colors.Backgrounds.subtle
                    } else {
                        CircuitUi.Colors.Backgrounds.normal
                    },
                    if (brandRefreshThemeApplied) {
                        CircuitUi.Colors.Backgrounds.Danger.hovered
                    } else {
                        CircuitUi.Colors.Backgrounds.Normal.hovered
                    },
                    if (brandRefreshThemeApplied) {
                        CircuitUi.Colors.Backgrounds.Danger.disabled
                    } else {
                        CircuitUi.Colors.Backgrounds.normal
                    },
                )
            }

        override val contentColor: SumUpButtonColors
            @Composable get() {
                // Only the third slot depends on the theme; the last six use Foregrounds danger
                // tokens in both themes, and the sixth and twelfth are Color.Transparent.
                val brandRefreshThemeApplied = isBrandRefreshThemeApplied()
                return SumUpButtonColors(
                    CircuitUi.Colors.Foregrounds.normal,
                    CircuitUi.Colors.Foregrounds.Normal.disabled,
                    if (brandRefreshThemeApplied) {
                        CircuitUi.Colors.Foregrounds.Normal.pressed
                    } else {
                        CircuitUi.Colors.Foregrounds.normal
                    },
                    CircuitUi.Colors.Foregrounds.normal,
                    CircuitUi.Colors.Foregrounds.Normal.hovered,
                    Color.Transparent,
                    CircuitUi.Colors.Foregrounds.danger,
                    CircuitUi.Colors.Foregrounds.Danger.disabled,
                    CircuitUi.Colors.Foregrounds.Danger.pressed,
                    CircuitUi.Colors.Foregrounds.danger,
                    CircuitUi.Colors.Foregrounds.Danger.hovered,
                    Color.Transparent,
                )
            }

        /**
         * Declared non-null, narrowing the interface's nullable type, so code holding Secondary
         * directly gets a bundle without a null check.
         */
        override val borderColor: SumUpButtonColors
            /**
             * Built fresh on each read. Only the eleventh slot consults
             * isBrandRefreshThemeApplied, calling it directly rather than through a local; it
             * picks Borders.Danger.hovered when the theme is on and Borders.Normal.hovered when it
             * is off.
             */
            @Composable get() = SumUpButtonColors(
                CircuitUi.Colors.Borders.normal,
                CircuitUi.Colors.Borders.Normal.disabled,
                CircuitUi.Colors.Borders.Normal.pressed,
                CircuitUi.Colors.Borders.normal,
                CircuitUi.Colors.Borders.Normal.hovered,
                CircuitUi.Colors.Borders.Normal.disabled,
                CircuitUi.Colors.Borders.normal,
                CircuitUi.Colors.Borders.Normal.disabled,
                CircuitUi.Colors.Borders.Danger.pressed,
                CircuitUi.Colors.Borders.normal,
                if (isBrandRefreshThemeApplied()) {
                    CircuitUi.Colors.Borders.Danger.hovered
                } else {
                    CircuitUi.Colors.Borders.Normal.hovered
                },
                CircuitUi.Colors.Borders.Normal.disabled,
            )

        override val focusBorderColor: Color
            @Composable get() = CircuitUi.Colors.Borders.focus

        override val focusBorderOffset: Offset
            @Composable
            get() {
                // Same computation as Primary's offset, using the standard horizontal and vertical
                // defaults.
                val density = LocalDensity.current
                return with(density) {
                    Offset(
                        x = SumUpButtonDefaults.focusIndicatorHorizontalOffset.toPx(),
                        y = SumUpButtonDefaults.focusIndicatorVerticalOffset.toPx(),
                    )
                }
            }
    }

    /**
     * Low-emphasis button with no fill or border.
     */
    public data object Tertiary : SumUpButtonProminence {
        /**
         * Vertical shift of 4 rather than the 2 used by Primary and Secondary.
         */
        override val contentPressIntOffset: IntOffset = IntOffset(0, 4)
        /**
         * Null, so this level supplies no container fill.
         */
        override val containerColor: SumUpButtonColors?
            @Composable get() = null

        override val contentColor: SumUpButtonColors
            @Composable get() {
                // Slots one, three and four depend on the theme. With it on, they use the Normal
                // foreground tokens; with it off, the first and fourth use Foregrounds.accent and
                // the third uses Foregrounds.subtle.
                val brandRefreshThemeApplied = isBrandRefreshThemeApplied()
                return SumUpButtonColors(
                    if (brandRefreshThemeApplied) {
                        CircuitUi.Colors.Foregrounds.normal
                    } else {
                        CircuitUi.Colors.Foregrounds.accent
                    },
                    CircuitUi.Colors.Foregrounds.Normal.disabled,
                    if (brandRefreshThemeApplied) {
                        CircuitUi.Colors.Foregrounds.Normal.pressed
                    } else {
                        CircuitUi.Colors.Foregrounds.subtle
                    },
                    if (brandRefreshThemeApplied) {
                        CircuitUi.Colors.Foregrounds.normal
                    } else {
                        CircuitUi.Colors.Foregrounds.accent
                    },
                    CircuitUi.Colors.Foregrounds.Normal.hovered,
                    Color.Transparent,
                    CircuitUi.Colors.Foregrounds.danger,
                    CircuitUi.Colors.Foregrounds.Danger.disabled,
                    CircuitUi.Colors.Foregrounds.Danger.pressed,
                    CircuitUi.Colors.Foregrounds.danger,
                    CircuitUi.Colors.Foregrounds.Danger.hovered,
                    Color.Transparent,
                )
            }

        /**
         * Together with the null container, this leaves this level with colors only for its
         * content and focus ring.
         */
        override val borderColor: SumUpButtonColors?
            @Composable get() = null

        override val focusBorderColor: Color
            @Composable get() = CircuitUi.Colors.Borders.focus

        override val focusBorderOffset: Offset
            @Composable
            get() {
                // Unlike Primary and Secondary, the horizontal part comes from the extended
                // default, so the focus ring's x offset differs from the other two levels whenever
                // the two defaults differ.
                val density = LocalDensity.current
                return with(density) {
                    Offset(
                        x = SumUpButtonDefaults.focusIndicatorHorizontalExtendedOffset.toPx(),
                        y = SumUpButtonDefaults.focusIndicatorVerticalOffset.toPx(),
                    )
                }
            }
    }
}
