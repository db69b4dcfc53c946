package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.obvonex.fabric.ui.theme.jennyPurple
import cn.obvonex.fabric.ui.theme.jennyRed
import cn.obvonex.fabric.ui.theme.pageBackground
import cn.obvonex.fabric.ui.theme.textLevel3
import cn.obvonex.fabric.ui.theme.white

/** 出入库：出库单 / 入库单列表，右上角进入扫码出库。每次回到本页重新加载。 */
@Composable
fun InOutListScreen(onBack: () -> Unit, onStockOut: () -> Unit, vm: InOutListViewModel = hiltViewModel()) {
    val state by vm.state.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) vm.load() }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    Column(Modifier.fillMaxSize().background(pageBackground)) {
        Row(
            Modifier.fillMaxWidth().background(jennyPurple).padding(horizontal = 8.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "返回",
                tint = white,
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onBack).padding(8.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text("出入库", color = white, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            TextButton(onClick = onStockOut) { Text("扫码出库", color = white) }
        }
        TabRow(selectedTabIndex = if (state.outbound) 0 else 1, containerColor = white, contentColor = jennyPurple) {
            Tab(selected = state.outbound, onClick = { vm.select(true) }, text = { Text("出库单") })
            Tab(selected = !state.outbound, onClick = { vm.select(false) }, text = { Text("入库单") })
        }
        Box(Modifier.fillMaxSize()) {
            val error = state.error
            when {
                state.loading && state.docs.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = jennyPurple)
                error != null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error, color = jennyRed, fontSize = 14.sp)
                    TextButton(onClick = vm::load) { Text("重试", color = jennyPurple) }
                }
                state.docs.isEmpty() -> Text("暂无单据", color = textLevel3, modifier = Modifier.align(Alignment.Center))
                else -> LazyColumn(
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(state.docs, key = { it.id }) { doc ->
                        Surface(Modifier.fillMaxWidth(), color = white, shape = RoundedCornerShape(10.dp)) {
                            Column { DocCardContent(doc) }
                        }
                    }
                }
            }
        }
    }
}
