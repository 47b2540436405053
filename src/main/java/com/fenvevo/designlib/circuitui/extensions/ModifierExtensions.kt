package com.fenvevo.designlib.circuitui.extensions

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Tags the element with [testId] for tests; a null id leaves the modifier unchanged.
 */
public fun Modifier.testId(testId: String?): Modifier = if (testId == null) this else testTag(testId)
