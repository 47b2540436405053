/*
 * Lays out header bar actions in a row, showing as many icon buttons as the window width allows
 * and moving the rest into an overflow menu. The actions lambda runs against a new scope to
 * collect the action list, which is then split by the compact or expanded limit. Visible actions
 * render their own icon buttons. Overflow actions render as menu items in a dropdown opened by a
 * more button, which sets a remembered expanded flag. Each action's nested dropdown shares a Box
 * with the button it belongs to, so it anchors to that button.
 */
package com.fenvevo.designlib.circuitui.components.headerbar.compose.actions

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.tooling.preview.Preview

import com.fenvevo.designlib.circuitui.components.headerbar.compose.SumUpHeaderBarColors
import com.fenvevo.designlib.circuitui.components.headerbar.compose.SumUpHeaderBarDefaults
import com.fenvevo.designlib.circuitui.components.headerbar.compose.SumUpHeaderBarScrollBehavior
import com.fenvevo.designlib.circuitui.components.headerbar.compose.button.SumUpHeaderBarIconButton
import com.fenvevo.designlib.circuitui.components.headerbar.compose.menu.SumUpHeaderBarMenuDefaults
import com.fenvevo.designlib.circuitui.components.headerbar.compose.menu.SumUpHeaderBarMenuItemContentColors
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import com.fenvevo.designlib.circuitui.utils.window.WindowWidthSize
import com.fenvevo.designlib.circuitui.utils.window.currentWindowSize
import com.fenvevo.designlib.circuitui.R

@Composable
public fun RowScope.SumUpHeaderBarActionList(
    scrollBehavior: SumUpHeaderBarScrollBehavior? = null,
    headerBarColors: SumUpHeaderBarColors = SumUpHeaderBarDefaults.headerBarColors(),
    menuContainerColor: Color = SumUpHeaderBarMenuDefaults.containerColor,
    menuItemContentColors: SumUpHeaderBarMenuItemContentColors =
        SumUpHeaderBarMenuDefaults.menuItemContentColors(),
    actions: SumUpHeaderBarActionListScope.() -> Unit,
) {
    // The action list is rebuilt only when a different actions lambda instance is passed;
    // otherwise the remembered result is reused across recompositions.
    val state = remember(actions) { derivedStateOf { SumUpHeaderBarActionListScopeImpl().apply(actions) } }

    var dropDownMenuActions: List<SumUpHeaderBarAction> = emptyList()
    var visibleActions: List<SumUpHeaderBarAction> = state.value.actions

    // The limit includes the overflow button's slot, so the row never shows more than this many
    // buttons in total.
    val maxVisible =
        if (currentWindowSize().windowWidthSize == WindowWidthSize.COMPACT) {
            COMPACT_VISIBLE
        } else {
            EXPANDED_VISIBLE
        }

    if (visibleActions.size > maxVisible) {
        // Example: at compact width with 4 actions, maxVisible is 2 and splitIndex is 1, so one
        // icon shows and three go to the menu, and the more button fills the second slot. A list
        // of exactly maxVisible actions is not split, and no more button appears.
        val splitIndex = maxVisible - 1 // need 1 for the menu button
        dropDownMenuActions = visibleActions.drop(splitIndex)
        visibleActions = visibleActions.take(splitIndex)
    }

    for (action in visibleActions) {
        // TopStart alignment places a nested dropdown at the button's top-left corner.
        Box(contentAlignment = Alignment.TopStart) {
            action.iconButton(scrollBehavior, headerBarColors)
            action.nestedDropDownMenu?.invoke()
        }
    }

    if (dropDownMenuActions.isNotEmpty()) {
        // This state exists only while there are overflow actions, and the menu items receive this
        // same state object.
        val expanded = remember { mutableStateOf(value = false) }

        Box(contentAlignment = Alignment.TopStart) {
            SumUpHeaderBarIconButton(
                onClick = { expanded.value = true },
                icon = ImageVector.vectorResource(id = R.drawable.sumup_ic_navigation_more_24),
                contentDescription = stringResource(R.string.circuit_navigationHeader_moreButton_title),
                colors = headerBarColors.buttonColors,
            )

            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
                offset = SumUpHeaderBarDefaults.actionIconButtonMenuDpOffset,
                containerColor = menuContainerColor,
                shadowElevation = SumUpHeaderBarMenuDefaults.shadowElevation,
            ) {
                for (action in dropDownMenuActions) {
                    action.menuItem(expanded, menuItemContentColors)
                }
            }

            // Nested menus of overflow actions sit in the more button's Box, so they anchor to
            // that button rather than to an item inside the dropdown.
            for (action in dropDownMenuActions) {
                action.nestedDropDownMenu?.invoke()
            }
        }
    }
}

@Preview
@Composable
private fun SumUpHeaderBarActionRowShortListPreview() {
    OneDesignLanguageTheme {
        Row {
            // With an empty action list nothing is split and no buttons render.
            SumUpHeaderBarActionList { }
        }
    }
}

/**
 * Used whenever the window width is not compact.
 */
private const val EXPANDED_VISIBLE: Int = 3
private const val COMPACT_VISIBLE: Int = 2
