package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.obvonex.fabric.data.model.StockYard
import cn.obvonex.fabric.data.model.StocktakeItem
import cn.obvonex.fabric.ui.theme.jennyPurple
import cn.obvonex.fabric.ui.theme.textLevel1
import cn.obvonex.fabric.ui.theme.textLevel3

/** 详情态顶部的当前货卡片：款号品名、库存合计，以及已列出的细码卷数与米数。 */
@Composable
internal fun ActiveProductCard(product: StocktakeItem, yards: List<StockYard>) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            listOf(product.code, product.name).filter { it.isNotBlank() }.joinToString(" "),
            color = textLevel1, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
        )
        Text("库存 ${product.systemPcs} 匹 · ${product.systemQty.trim1f()} 米", color = textLevel3, fontSize = 12.sp)
        // Before the rolls have loaded, or when there are none, only the stock line shows.
        if (yards.isNotEmpty()) {
            Text(
                "在库细码 ${yards.size} 卷 · 共 ${yards.sumOf { it.yards }.trim1f()} 米",
                color = jennyPurple, fontSize = 13.sp, fontWeight = FontWeight.Medium,
            )
        }
    }
}
