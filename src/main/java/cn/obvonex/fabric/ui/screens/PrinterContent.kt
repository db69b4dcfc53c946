/*
 * Lays out one paired printer's card: name and MAC address stacked on the left, and a status word
 * on the right. The status word reads 已连接 when the shared connected state matches this printer and
 * 连接 otherwise. Because connected.value is read inside the composable, the card recomposes
 * whenever that state changes.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.obvonex.fabric.core.print.BtPrinter
import cn.obvonex.fabric.ui.theme.jennyPurple
import cn.obvonex.fabric.ui.theme.textLevel1
import cn.obvonex.fabric.ui.theme.textLevel3

/** 已配对设备卡片的内容：名称、地址，以及连接状态。 */
@Composable
internal fun PrinterContent(printer: BtPrinter, connected: State<String?>) {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives this column all the width the status word leaves. With maxLines = 1, a
        // long name is cut short instead of pushing the status off the card.
        Column(Modifier.weight(1f)) {
            Text(printer.name, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = textLevel1, maxLines = 1)
            Text(printer.mac, fontSize = 12.sp, color = textLevel3)
        }
        // The connected printer is known by its name, as the screen's list compares it.
        Text(
            if (connected.value == printer.name) "已连接" else "连接",
            color = jennyPurple, fontWeight = FontWeight.SemiBold,
        )
    }
}
