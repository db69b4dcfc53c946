/*
 * Runs a warehouse stocktake screen. The user picks a warehouse, scans rolls with the camera and
 * corrects counts by hand, then submits. All data state lives in ScanStocktakeViewModel as flows
 * that are collected here. The screen itself keeps only UI toggles: the camera view and the
 * warehouse picker. The bottom action bar appears only after selectWarehouse has set a selection,
 * and a true submitted value sends the user back through onBack. StkRowCard draws one row and
 * reports its minus and plus taps by list index.
 */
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel

import cn.obvonex.fabric.core.scan.CameraScanScreen
import cn.obvonex.fabric.data.model.Warehouse
import cn.obvonex.fabric.ui.theme.jennyAmber
import cn.obvonex.fabric.ui.theme.jennyPurple
import cn.obvonex.fabric.ui.theme.jennyPurpleLight
import cn.obvonex.fabric.ui.theme.pageBackground
import cn.obvonex.fabric.ui.theme.textLevel1
import cn.obvonex.fabric.ui.theme.textLevel3
import cn.obvonex.fabric.ui.theme.white

@Composable
fun ScanStocktakeScreen(
    onBack: () -> Unit,
    viewModel: ScanStocktakeViewModel = hiltViewModel(),
) {
    // Each flow is collected as Compose state, so any change in the view model recomposes the
    // parts of the screen that read it.
    val warehouses by viewModel.warehouses.collectAsState()
    val selected by viewModel.selected.collectAsState()
    val rows by viewModel.rows.collectAsState()
    val unmatched by viewModel.unmatched.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val message by viewModel.message.collectAsState()
    val lastScan by viewModel.lastScan.collectAsState()
    val submitted by viewModel.submitted.collectAsState()

    // These toggles use remember, not rememberSaveable, so a configuration change resets them to
    // false and closes an open camera view or picker.
    var showCamera by remember { mutableStateOf(false) }
    var showWarehousePicker by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }

    // Keyed on message, so the effect runs again only when the value changes. showSnackbar
    // suspends until the snackbar is gone, and only then is clearMessage called, so messages are
    // shown one after another rather than overlapping.
    LaunchedEffect(message) { message?.let { snackbar.showSnackbar(it); viewModel.clearMessage() } }
    // This also runs on first composition, so if submitted is already true when the screen opens,
    // it leaves at once.
    LaunchedEffect(submitted) { if (submitted) onBack() }

    // The camera takes over the whole screen, and the early return skips the Scaffold and the
    // picker dialog below. Because showWarehousePicker is still remembered, an open picker would
    // reappear once the camera closes.
    if (showCamera) {
        // Each camera session hands one result to onScan and then closes, so scanning another roll
        // means reopening the camera.
        CameraScanScreen(
            onScanned = { viewModel.onScan(it); showCamera = false },
            onBack = { showCamera = false },
        )
        return
    }

    Scaffold(
        bottomBar = {
            // 仅在已选仓库时显示操作条
            if (selected != null) {
                Surface(color = white, shadowElevation = 8.dp) {
                    Row(
                        Modifier.fillMaxWidth().padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Opening the camera is possible only from this bar, and the bar exists
                        // only while a warehouse is selected, so scans cannot arrive before a
                        // selection.
                        OutlinedButton(onClick = { showCamera = true }, modifier = Modifier.weight(1f)) {
                            Text("摄像头扫码")
                        }
                        // Submit is disabled while loading, which prevents a second submit during
                        // a running request, and when there are no rows to send.
                        Button(
                            onClick = { viewModel.submit() },
                            enabled = !loading && rows.isNotEmpty(),
                            modifier = Modifier.weight(1f),
                        ) {
                            Text("提交盘点")
                        }
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).background(pageBackground)) {
            // 顶栏
            Row(
                Modifier.fillMaxWidth().background(jennyPurple).padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The clip comes before clickable so the ripple stays inside the rounded corners.
                // The padding comes after clickable, so the whole 40dp box is the touch target
                // while the glyph is drawn smaller.
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = "返回",
                    tint = white,
                    modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onBack).padding(8.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text("扫码盘点", color = white, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }

            // 仓库选择卡
            Surface(
                Modifier.fillMaxWidth().clickable { showWarehousePicker = true },
                color = white,
            ) {
                // Falls back to a prompt until a warehouse is chosen, and the whole card opens the
                // picker.
                Text(
                    selected?.name ?: "请选择仓库",
                    modifier = Modifier.padding(16.dp),
                    color = textLevel1, fontSize = 15.sp,
                )
            }

            // 最近一次扫码
            if (lastScan != null && selected != null) {
                // The last-scan banner needs both a scan and a selected warehouse, so it stays
                // hidden before a warehouse is picked.
                Surface(Modifier.fillMaxWidth(), color = jennyPurpleLight) {
                    Text(
                        "最近扫码: $lastScan",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        color = jennyPurple, fontSize = 13.sp,
                    )
                }
            }

            // 中间 list
            if (loading) {
                // The branches are checked in order: loading wins over everything, then a missing
                // warehouse, then an empty row list. weight(1f) lets whichever branch is shown
                // fill the height left in the Column.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = jennyPurple)
                }
            } else if (selected == null) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text("请先选择仓库, 再用 PDA 扫描键 / 摄像头逐卷盘点", color = textLevel3, fontSize = 14.sp)
                }
            } else if (rows.isEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text("该仓库暂无系统库存", color = textLevel3, fontSize = 14.sp)
                }
            } else {
                LazyColumn(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Unmatched scans are listed as one header item above the rows, and only when
                    // there is at least one. For example, two unmatched codes produce the text
                    // "未匹配 2: a, b".
                    if (unmatched.isNotEmpty()) item {
                        Text(
                            "未匹配 ${unmatched.size}: ${unmatched.joinToString(", ")}",
                            color = jennyAmber, fontSize = 13.sp,
                        )
                    }
                    // The row's position is passed to manualBump, so the view model must resolve
                    // the same index against its current list. Reordering rows between composition
                    // and the tap would bump a different row.
                    itemsIndexed(rows) { i, row ->
                        StkRowCard(
                            row,
                            onPlus = { viewModel.manualBump(i, 1) },
                            onMinus = { viewModel.manualBump(i, -1) },
                        )
                    }
                }
            }
        }
    }

    if (showWarehousePicker) {
        // Closing the dialog never changes the selection; only tapping a warehouse row calls
        // selectWarehouse, which also closes the picker.
        AlertDialog(
            onDismissRequest = { showWarehousePicker = false },
            confirmButton = { TextButton(onClick = { showWarehousePicker = false }) { Text("关闭") } },
            title = { Text("选择仓库") },
            text = {
                Column {
                    if (warehouses.isEmpty()) {
                        Text("没有仓库", color = textLevel3)
                    }
                    warehouses.forEach { w ->
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                viewModel.selectWarehouse(w); showWarehousePicker = false
                            }.padding(vertical = 14.dp),
                        ) {
                            Text(w.name, fontSize = 16.sp, modifier = Modifier.weight(1f))
                            // Marks the warehouse flagged isDefault; the mark is only a label and
                            // does not preselect anything.
                            if (w.isDefault) Text("默认", color = jennyPurple, fontSize = 12.sp)
                        }
                    }
                }
            },
        )
    }
}

/**
 * Shows one stocktake row: the item's identity and system count on the left, the scanned count
 * with minus and plus controls, and a signed difference when it is not zero. The taps are
 * forwarded to the caller and change nothing here.
 */
@Composable
internal fun StkRowCard(row: StkRow, onPlus: () -> Unit, onMinus: () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = white) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Blank parts are dropped before joining, so a blank code and the name "X" give
                // "X" with no leading space.
                Text(
                    listOf(row.item.code, row.item.name).filter { it.isNotBlank() }.joinToString(" "),
                    color = textLevel1, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                )
                // The spec line is left out entirely when both the spec code and the spec name are
                // blank.
                if (row.item.specName.isNotBlank() || row.item.specCode.isNotBlank()) {
                    Text(
                        listOf(row.item.specCode, row.item.specName).filter { it.isNotBlank() }.joinToString(" "),
                        color = textLevel3, fontSize = 12.sp,
                    )
                }
                Text("系统 ${row.item.systemPcs} 匹", color = textLevel3, fontSize = 12.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "−", modifier = Modifier.size(36.dp).clickable(onClick = onMinus).padding(4.dp),
                    color = jennyPurple, fontSize = 24.sp,
                )
                // The count turns amber whenever diffPcs is not zero, and widthIn keeps the minus
                // and plus buttons from shifting as the number of digits changes.
                Text(
                    "${row.scannedPcs}",
                    modifier = Modifier.widthIn(min = 30.dp),
                    color = if (row.diffPcs == 0) textLevel1 else jennyAmber,
                    fontSize = 18.sp, fontWeight = FontWeight.Bold,
                )
                Text(
                    "+", modifier = Modifier.size(36.dp).clickable(onClick = onPlus).padding(4.dp),
                    color = jennyPurple, fontSize = 24.sp,
                )
            }
            // A positive difference gets an explicit plus sign, so 2 shows as "+2". A negative one
            // already carries its minus, so -3 shows as "-3".
            if (row.diffPcs != 0) {
                Text(
                    "${if (row.diffPcs > 0) "+" else ""}${row.diffPcs}",
                    color = jennyAmber, fontSize = 13.sp,
                    modifier = Modifier.padding(start = 6.dp),
                )
            }
        }
    }
}
