/*
 * Runs a scan-driven outbound or transfer job: the user picks a source warehouse (and, in TRANSFER
 * mode, a target one), then scans rolls, and the page renders the view model's rows, unmatched
 * list and last-scan feedback from its state flows. ScanOpsScreen collects every view model flow,
 * replaces the whole page with CameraScanScreen while the camera flag is set, and shows view model
 * messages as snackbars, clearing each one after it is shown. When the view model's done flag
 * becomes true the screen calls onBack. The helpers below compare, format and convert StockYard
 * values, and draw the warehouse rows and the picker dialog that feeds selectFrom and selectTo.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.obvonex.fabric.core.scan.CameraScanScreen
import cn.obvonex.fabric.data.model.StockYard
import cn.obvonex.fabric.data.model.StocktakeItem
import cn.obvonex.fabric.data.model.Warehouse
import cn.obvonex.fabric.ui.theme.jennyPurple
import cn.obvonex.fabric.ui.theme.jennyPurpleLight
import cn.obvonex.fabric.ui.theme.pageBackground
import cn.obvonex.fabric.ui.theme.textLevel1
import cn.obvonex.fabric.ui.theme.textLevel3
import cn.obvonex.fabric.ui.theme.white

/** 出库 / 调拨复用的扫码作业页。页面模式决定是单仓出库还是双仓调拨。 */
@Composable
fun ScanOpsScreen(
    mode: ScanOpsMode,
    title: String,
    onBack: () -> Unit,
    viewModel: ScanOpsViewModel = hiltViewModel(),
) {
    val warehouses by viewModel.warehouses.collectAsState()
    val fromWh by viewModel.from.collectAsState()
    val toWh by viewModel.to.collectAsState()
    val rows by viewModel.rows.collectAsState()
    // The State object is kept alongside its value because UnmatchedItem receives the State
    // itself, not the list.
    val unmatchedState = viewModel.unmatched.collectAsState()
    val unmatched by unmatchedState
    val loadingState = viewModel.loading.collectAsState()
    val loading by loadingState
    val message by viewModel.message.collectAsState()
    val lastScanState = viewModel.lastScan.collectAsState()
    val lastScan by lastScanState
    val done by viewModel.done.collectAsState()
    // Kept as a MutableState so it can be handed to ScanOpsBottomBar as a State object, and read
    // or written here through the delegated var.
    val showCameraState = remember { mutableStateOf(false) }
    var showCamera by showCameraState
    var pickFrom by remember { mutableStateOf(false) }
    var pickTo by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }

    // Keyed on message, so a new text restarts the effect; clearMessage runs only after
    // showSnackbar returns, and a key change during display cancels the pending call and shows the
    // newer text instead.
    LaunchedEffect(message) {
        message?.let {
            snackbar.showSnackbar(it)
            viewModel.clearMessage()
        }
    }
    // Navigates back as soon as the view model reports the job finished; a false value does
    // nothing.
    LaunchedEffect(done) {
        if (done) onBack()
    }

    // While the camera is open nothing else is composed, including the picker dialogs; a scan is
    // passed to onScan and then the camera closes, and its back action just closes it.
    if (showCamera) {
        CameraScanScreen(
            onScanned = {
                viewModel.onScan(it)
                showCamera = false
            },
            onBack = { showCamera = false },
        )
        return
    }

    // Recomputed on every recomposition from the current rows, e.g. rows with pcs 1 and 1 and qty
    // 30.5 and 20.0 give total 2 and totalQty 50.5.
    val total = rows.sumOf { it.pcs }
    val totalQty = rows.sumOf { it.qty }

    // The bottom bar with totals and actions exists only after a source warehouse has been chosen.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            if (fromWh != null) {
                Surface(color = white, shadowElevation = 8.dp) {
                    ScanOpsBottomBar(total, totalQty, viewModel, mode, showCamera = showCameraState, loading = loadingState)
                }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(pageBackground),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(jennyPurple)
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回",
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onBack)
                        .padding(8.dp),
                    tint = white,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    title, color = white, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                )
            }

            // 仓库选择区
            WarehouseRow(
                label = if (mode == ScanOpsMode.TRANSFER) "调出仓库" else "出库仓库",
                value = fromWh?.name,
                onClick = { pickFrom = true },
            )
            // Only transfers need a destination, so outbound mode shows a single warehouse row.
            if (mode == ScanOpsMode.TRANSFER) {
                HorizontalDivider()
                WarehouseRow(
                    label = "调入仓库",
                    value = toWh?.name,
                    onClick = { pickTo = true },
                )
            }

            // 最近一次扫码反馈
            if (lastScan != null && fromWh != null) {
                // The feedback strip appears only when a scan result exists and a source warehouse
                // is selected.
                Surface(
                    color = jennyPurpleLight, modifier = Modifier.fillMaxWidth(),
                ) {
                    LastScanText(lastScanState)
                }
            }

            // Body states are checked in order: loading wins, then a missing source warehouse,
            // then empty rows, then the list; weight(1f) makes each fill the height left under the
            // header rows.
            if (loading) {
                Box(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = jennyPurple) }
            } else if (fromWh == null) {
                Box(
                    Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            "请先选择${if (mode == ScanOpsMode.TRANSFER) "调出" else "出库"}仓库",
                            color = textLevel3, fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                        )
                        Text(
                            "再用 PDA 扫描键 / 摄像头逐卷扫描",
                            color = textLevel3, fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            } else if (rows.isEmpty()) {
                Box(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("该仓库暂无库存", color = textLevel3, fontSize = 14.sp)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Unmatched scans form one extra item placed above the stock rows.
                    if (unmatched.isNotEmpty()) {
                        item { UnmatchedItem(unmatchedState) }
                    }
                    // The row index is passed through to OpsRowItem together with the view model.
                    itemsIndexed(rows) { index, row ->
                        OpsRowItem(index, row = row, model = viewModel)
                    }
                }
            }
        }
    }

    // Dialogs are drawn after the Scaffold so they overlay it; each pick forwards the warehouse to
    // the view model and then closes its own dialog.
    if (pickFrom) {
        WarehousePickerDialog(
            warehouses = warehouses,
            onPick = { viewModel.selectFrom(it); pickFrom = false },
            onDismiss = { pickFrom = false },
        )
    }
    if (pickTo) {
        WarehousePickerDialog(
            warehouses = warehouses,
            onPick = { viewModel.selectTo(it); pickTo = false },
            onDismiss = { pickTo = false },
        )
    }
}

/**
 * Card for one chosen roll: a roll label, a detail line joined with " · " that drops blank
 * location and dye lot, and a remove button; e.g. yards 25.0, location "A-3" and a blank dye lot
 * give "25 米 · 库位 A-3".
 */
@Composable
internal fun SelectedYardRow(yard: StockYard, onRemove: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(6.dp),
        color = jennyPurpleLight,
    ) {
        Row(
            modifier = Modifier.padding(start = 10.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "卷号 ${yard.displayRoll()}",
                    fontSize = 13.sp, fontWeight = FontWeight.Medium, color = textLevel1,
                )
                val location = yard.location?.takeIf { it.isNotBlank() }
                val dyeLot = yard.dyeLot?.takeIf { it.isNotBlank() }
                val line = listOfNotNull(
                    "${trimQty(yard.yards)} 米",
                    location?.let { "库位 $it" },
                    dyeLot?.let { "缸号 $it" },
                ).joinToString(" · ")
                Text(line, fontSize = 12.sp, color = textLevel3)
            }
            IconButton(onClick = onRemove, modifier = Modifier.size(34.dp)) {
                RemoveIconContent()
            }
        }
    }
}

/**
 * When both ids are positive only the ids are compared; otherwise the roll numbers are compared
 * case-insensitively, and a blank roll number on a never matches, e.g. ids 0 and 7 with rolls
 * "r12" and "R12" give true.
 */
internal fun sameYard(a: StockYard, b: StockYard): Boolean =
    if (a.id > 0 && b.id > 0) a.id == b.id else (a.rollNumber ?: "").isNotBlank() && (a.rollNumber ?: "").equals(b.rollNumber ?: "", ignoreCase = true)

/**
 * The trailing ifBlank binds to the empty string literal, so the result is a non-blank roll
 * number, else the id when positive, else "-", e.g. roll " " with id 57 gives "57" and null roll
 * with id 0 gives "-".
 */
internal fun StockYard.displayRoll(): String =
    rollNumber?.ifBlank { null } ?: if (id > 0) id.toString() else ""
        .ifBlank { "-" }

/**
 * Each yard counts as one piece, and the actual values equal the system values, so the converted
 * item starts with no difference between them; null code and names become empty strings.
 */
internal fun StockYard.toStocktakeItem(): StocktakeItem = StocktakeItem(
    sampleId = productId,
    code = productCode.orEmpty(),
    name = productName.orEmpty(),
    specId = specId,
    specCode = specCode.orEmpty(),
    specName = specName.orEmpty(),
    actualQty = yards,
    actualPcs = 1,
    systemQty = yards,
    systemPcs = 1,
)

/**
 * Whole numbers print without a decimal part and others with one decimal in the default locale,
 * e.g. 12.0 gives "12" and 12.34 gives "12.3".
 */
internal fun trimQty(d: Double): String {
    // Truncating to Long and comparing back detects a zero fractional part; values outside the
    // Long range fail that check and take the formatted branch.
    val l = d.toLong()
    return if (d == l.toDouble()) l.toString() else "%.1f".format(d)
}

/**
 * The whole row is clickable; a null value shows the placeholder in the lighter text colour.
 */
@Composable
private fun WarehouseRow(label: String, value: String?, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        color = white,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, color = textLevel3, fontSize = 14.sp)
            Spacer(Modifier.width(16.dp))
            Text(
                value ?: "请选择仓库",
                modifier = Modifier.weight(1f),
                fontSize = 16.sp, fontWeight = FontWeight.Medium,
                color = if (value != null) textLevel1 else textLevel3,
            )
            Text("▾", color = textLevel3)
        }
    }
}

/**
 * Lists one tappable row per warehouse with a badge on the default one, and a message when the
 * list is empty; picking only calls onPick, so closing the dialog is left to the caller, and the
 * confirm button just dismisses.
 */
@Composable
fun WarehousePickerDialog(
    warehouses: List<Warehouse>,
    onPick: (Warehouse) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { DismissButtonText() } },
        title = { PickerTitle() },
            text = {
                Column {
                    for (wh in warehouses) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onPick(wh) }
                                .padding(vertical = 14.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(wh.name, fontSize = 16.sp, modifier = Modifier.weight(1f))
                            if (wh.isDefault) {
                                Text("默认", color = jennyPurple, fontSize = 12.sp)
                            }
                        }
                    }
                    if (warehouses.isEmpty()) {
                        Text("没有仓库", color = textLevel3)
                    }
                }
            },
    )
}
