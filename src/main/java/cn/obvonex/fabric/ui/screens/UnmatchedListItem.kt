/*
 * Adds a full-width, rounded, light-orange surface to the list, filled by UnmatchedSurfaceContent.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal fun LazyListScope.UnmatchedListItem(unmatched: State<List<String>>) {
    // Always adds exactly one item, even when the unmatched list is empty.
    item {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = Color(0xFFFFF3E0),
        ) {
            // Receives the State itself, not its current value.
            UnmatchedSurfaceContent(unmatched)
        }
    }
}
