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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
import cn.obvonex.fabric.data.model.StockDoc
import cn.obvonex.fabric.ui.theme.jennyPurple
import cn.obvonex.fabric.ui.theme.jennyRed
import cn.obvonex.fabric.ui.theme.pageBackground
import cn.obvonex.fabric.ui.theme.textLevel3
import cn.obvonex.fabric.ui.theme.white

/** 扫码配货：待配货的销货单列表，点单进入配货详情。 */
@Composable
fun PickingScreen(
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit,
    viewModel: PickingViewModel = hiltViewModel(),
) {
    val orders by viewModel.orders.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val message by viewModel.message.collectAsState()
    val snackbar = remember { SnackbarHostState() }

    // 回到本页（例如配货详情返回后）时重新加载列表
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.reload()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        PickingScreenDisposeResult(lifecycleOwner, observer)
    }

    // 列表有内容时错误以 Snackbar 提示；列表为空时错误显示在页面中间
    LaunchedEffect(message, orders.isEmpty()) {
        val msg = message
        if (msg != null && orders.isNotEmpty()) {
            snackbar.showSnackbar(msg)
            viewModel.clearMessage()
        }
    }

    val openDoc: (StockDoc) -> Unit = remember(onOpenDetail) { { doc -> onOpenDetail(doc.id) } }

    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).background(pageBackground)) {
            Row(
                Modifier.fillMaxWidth().background(jennyPurple).padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    "返回",
                    modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onBack).padding(8.dp),
                    tint = white,
                )
                Spacer(Modifier.width(8.dp))
                Text("扫码配货", color = white, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }

            if (loading && orders.isEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = jennyPurple)
                }
            } else if (orders.isEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    val error = message
                    if (error != null) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(error, color = jennyRed)
                            Spacer(Modifier.height(12.dp))
                            OutlinedButton(onClick = { viewModel.clearMessage(); viewModel.reload() }) { Text("重试") }
                        }
                    } else {
                        Text("暂无待配货单", color = textLevel3)
                    }
                }
            } else {
                // 列表已显示时的重新加载只在顶部显示细进度条
                if (loading) {
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = jennyPurple)
                }
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(
                        count = orders.size,
                        key = PickingScreenKeyLambda({ it.id }, orders),
                        contentType = PickingScreenContentTypeLambda(PickingScreenDefaultContentTypeLambda, orders),
                        itemContent = { i -> PickingScreenItemContent(orders, openDoc)(this, i) },
                    )
                }
            }
        }
    }
}
