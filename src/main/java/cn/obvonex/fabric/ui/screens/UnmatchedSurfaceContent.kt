package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.obvonex.fabric.ui.theme.jennyAmber

/**
 * The text inside the unmatched card: the count of every unmatched code and the first five codes,
 * comma-separated.
 */
@Composable
internal fun UnmatchedSurfaceContent(unmatched: State<List<String>>) {
    Text(
        text = "⚠️ 未匹配扫码 ${unmatched.value.size} 条: ${unmatched.value.take(5).joinToString()}",
        color = jennyAmber,
        fontSize = 12.sp,
        modifier = Modifier.padding(12.dp),
    )
}
