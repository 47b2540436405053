/*
 * Checks the list-item header and trailing menu composables through semantics only, with no pixel
 * sampling. It checks which texts appear and in what order, that a link click reaches its
 * callback, that a disabled link is marked, and that a trailing menu opens from its icon and is
 * closed by its own item.
 */
package com.fenvevo.designlib.circuitui.components

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import com.fenvevo.designlib.circuitui.ComposeHarness
import com.fenvevo.designlib.circuitui.components.listitem.compose.SumUpListItemHeader
import com.fenvevo.designlib.circuitui.components.listitem.compose.SumUpListItemHeaderSize
import com.fenvevo.designlib.circuitui.components.listitem.compose.trailing.SumUpListItemTrailingValueDetailsMenu
import com.fenvevo.designlib.circuitui.components.listitem.compose.trailing.SumUpTrailingScope
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SumUpListItemTest {

    @Test
    fun headerShowsTextLabelOrLink() {
        var links = 0
        val h = ComposeHarness {
            Column {
                SumUpListItemHeader(text = "Today")
                SumUpListItemHeader(label = "AUD 199", text = "Sales", size = SumUpListItemHeaderSize.S)
                SumUpListItemHeader(link = "See all", onLinkClick = { links++ }, text = "Payouts")
                SumUpListItemHeader(link = "Edit", onLinkClick = { links += 10 }, text = "Closed", linkEnabled = false)
            }
        }
        // texts() walks each root depth-first in composition order, so within each header the main
        // text comes before its label or link, as in "Sales" before "AUD 199".
        assertEquals(listOf("Today", "Sales", "AUD 199", "Payouts", "See all", "Closed", "Edit"), h.texts())
        h.click(h.text("See all"))
        assertEquals(1, links)
        // linkEnabled = false shows up as Disabled on the node found by the link text.
        assertTrue(SemanticsProperties.Disabled in h.text("Edit")!!.config)
    }

    @Test
    fun trailingMenuOpensAndItsItemClosesIt() {
        val picked = mutableListOf<String>()
        val h = ComposeHarness {
            // An anonymous object implementing the scope is enough to call the scoped trailing
            // composable outside a list item.
            with(object : SumUpTrailingScope {}) {
                SumUpListItemTrailingValueDetailsMenu(value = "$ 59.99", details = "6 tx", menuIconContentDescription = "Menu") { state ->
                    DropdownMenuItem(text = { Text("Refund") }, onClick = { picked += "Refund"; state.value = false })
                }
            }
        }
        assertEquals(listOf("$ 59.99", "6 tx"), h.texts())
        // Until the icon is clicked the menu items aren't composed, so no node carries "Refund".
        assertNull(h.text("Refund"))
        // text() also matches ContentDescription, so "Menu" finds the icon by its description.
        h.click(h.text("Menu"))
        // The dropdown is its own compose root, and nodes() covers every attached root, so its
        // items show up here.
        assertTrue(h.texts().contains("Refund"))
        h.click(h.text("Refund"))
        assertEquals(listOf("Refund"), picked)
        // After the item sets state.value to false, the menu root detaches and attachedRoots()
        // drops it, so the text is gone.
        assertNull("menu closed", h.text("Refund"))
    }
}
