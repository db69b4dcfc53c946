/*
 * Shows the warehouse row: a fixed 仓库 label, the selected warehouse's name, and a purple 仓库一览 hint
 * at the right. The row takes no click handler of its own.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.obvonex.fabric.data.model.Warehouse
import cn.obvonex.fabric.ui.theme.jennyPurple
import cn.obvonex.fabric.ui.theme.textLevel1
import cn.obvonex.fabric.ui.theme.textLevel3

/** 当前仓库标签；点击由外层处理（打开仓库一览）。 */
@Composable
internal fun WarehouseSelector(selected: Warehouse?) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("仓库", color = textLevel3, fontSize = 13.sp)
        // When no warehouse is chosen yet, selected is null and the prompt 请选择仓库 shows. weight(1f)
        // lets this text fill the middle, which keeps the hint at the right edge.
        Text(
            selected?.name ?: "请选择仓库",
            Modifier.weight(1f).padding(start = 12.dp),
            color = textLevel1, fontSize = 15.sp, fontWeight = FontWeight.Medium,
        )
        Text("仓库一览 ›", color = jennyPurple, fontSize = 13.sp)
    }
}
