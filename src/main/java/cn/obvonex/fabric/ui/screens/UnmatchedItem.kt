/*
 * Renders a warning card for scanned codes that matched nothing, with amber text on a light amber
 * background. It is an extension on LazyItemScope, so it is called from inside a lazy list item
 * block and reads the unmatched list from state at each recomposition.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.obvonex.fabric.ui.theme.jennyAmber

@Composable
internal fun LazyItemScope.UnmatchedItem(
    unmatched: State<List<String>>
) {
        Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFFFF3E0),
            ) {
                // The full count is shown, but only the first five codes are listed, joined by
                // joinToString's default comma separator. For example, eight unmatched codes print
                // the count 8 followed by five codes.
                Text(
                    text = "⚠️ 未匹配扫码 ${unmatched.value.size} 条: ${unmatched.value.take(5).joinToString()}",
                    color = jennyAmber,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(12.dp),
                )
            }
}
