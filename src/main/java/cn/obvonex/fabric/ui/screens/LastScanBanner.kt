package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.obvonex.fabric.ui.theme.jennyPurple

/** 最近一次扫码内容。 */
@Composable
internal fun LastScanBanner(code: String) {
    Text(
        "最近扫码: $code",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        color = jennyPurple, fontSize = 13.sp,
    )
}
