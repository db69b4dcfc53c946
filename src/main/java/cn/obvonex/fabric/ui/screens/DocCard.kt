package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.obvonex.fabric.data.model.StockDoc
import cn.obvonex.fabric.ui.theme.TextLevel2
import cn.obvonex.fabric.ui.theme.jennyPurple
import cn.obvonex.fabric.ui.theme.jennyPurpleLight
import cn.obvonex.fabric.ui.theme.textLevel1
import cn.obvonex.fabric.ui.theme.textLevel3

/**
 * 单据卡片内容：单号、状态、日期、仓库、客户/供应商、件数与数量。
 * 出库单、入库单与配货单共用；未返回的字段为空白时不显示。
 */
@Composable
fun DocCardContent(doc: StockDoc) {
    Column(Modifier.fillMaxWidth().padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                doc.sn.ifBlank { "#${doc.id}" },
                modifier = Modifier.weight(1f),
                color = textLevel1,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // 配货单显示配货状态，出入库单显示单据状态
            val status = doc.pickStatus.ifBlank { doc.status }
            if (status.isNotBlank()) {
                Text(
                    status,
                    modifier = Modifier
                        .background(jennyPurpleLight, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = jennyPurple,
                    fontSize = 11.sp,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // 客户优先，入库单没有客户时取供应商
        val party = doc.clientName.ifBlank { doc.supplierName }
        if (party.isNotBlank()) {
            Text(party, color = TextLevel2, fontSize = 13.sp)
        }
        val dateAndWarehouse = listOf(doc.displayDate, doc.warehouseName).filter { it.isNotBlank() }
        if (dateAndWarehouse.isNotEmpty()) {
            Text(dateAndWarehouse.joinToString("  ·  "), color = textLevel3, fontSize = 12.sp)
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "${doc.displayPieces} 匹  /  ${docQty(doc.displayCount)} 米",
            color = jennyPurple,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** 整数不带小数，其余保留两位后去掉末尾的 0：12.0 → "12"，12.50 → "12.5" */
private fun docQty(d: Double): String =
    if (d == d.toLong().toDouble()) d.toLong().toString()
    else "%.2f".format(java.util.Locale.ROOT, d).trimEnd('0').trimEnd('.')
