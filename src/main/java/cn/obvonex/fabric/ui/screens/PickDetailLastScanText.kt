/*
 * Shows the last scan string after a fixed label in the theme colour.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.obvonex.fabric.ui.theme.jennyPurple

// 显示最近一次扫码结果
internal class PickDetailLastScanText(private val lastScan: State<String>) {
    @Composable
    operator fun invoke() {
        // Reading the state's value here redraws the text on every new scan, and an empty value
        // still shows the label.
        Text(
            "最近扫码: ${lastScan.value}",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = jennyPurple, fontSize = 13.sp
        )
    }
}
