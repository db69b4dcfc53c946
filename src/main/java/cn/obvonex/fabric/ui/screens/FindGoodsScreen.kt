/*
 * Finds goods by scan or search within a warehouse chosen elsewhere, and lists each product's
 * in-stock rolls with their locations and print buttons. FindGoodsScreen reads all of its data
 * from FindGoodsViewModel's state flows and sends user actions back as calls: setQuery,
 * selectProduct, onScan, printRoll and backToList. Whether activeProduct is null picks the view:
 * when it is null the screen shows a list of product styles, otherwise it shows the detail of one
 * product's rolls. A full-screen camera can replace the whole layout. ProductRow and YardCard draw
 * single rows, and trim1f formats every meter figure shown.
 */
package cn.obvonex.fabric.ui.screens

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel

import cn.obvonex.fabric.core.scan.CameraScanScreen
import cn.obvonex.fabric.data.model.StockYard
import cn.obvonex.fabric.data.model.StocktakeItem
import cn.obvonex.fabric.ui.theme.jennyAmber
import cn.obvonex.fabric.ui.theme.jennyGreen
import cn.obvonex.fabric.ui.theme.jennyPurple
import cn.obvonex.fabric.ui.theme.jennyPurpleLight
import cn.obvonex.fabric.ui.theme.pageBackground
import cn.obvonex.fabric.ui.theme.textLevel1
import cn.obvonex.fabric.ui.theme.textLevel3
import cn.obvonex.fabric.ui.theme.white

/**
 * Each collected flow triggers recomposition when it changes. The view model owns every piece of
 * data state here, and only the camera and picker flags are held locally.
 */
@Composable
fun FindGoodsScreen(
    onBack: () -> Unit,
    onOpenPrinter: () -> Unit = {},
    viewModel: FindGoodsViewModel = hiltViewModel(),
) {
    val warehouses by viewModel.warehouses.collectAsState()
    val selected by viewModel.selected.collectAsState()
    val filtered by viewModel.filtered.collectAsState()
    val query by viewModel.query.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val message by viewModel.message.collectAsState()
    val lastScan by viewModel.lastScan.collectAsState()
    val activeProduct by viewModel.activeProduct.collectAsState()
    val yards by viewModel.yards.collectAsState()
    val loadingYards by viewModel.loadingYards.collectAsState()

    // These flags are kept with remember, not in the view model, so they reset whenever this
    // composable leaves composition.
    var showCamera by remember { mutableStateOf(false) }
    var showWarehousePicker by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    // The effect restarts whenever message changes. showSnackbar suspends until the snackbar is
    // dismissed or times out, so clearMessage runs only after the text has been shown.
    LaunchedEffect(message) {
        message?.let { snackbar.showSnackbar(it); viewModel.clearMessage() }
    }

    // 详情态下系统返回键 → 退详情
    BackHandler(enabled = activeProduct != null) { viewModel.backToList() }

    // The early return skips the Scaffold and also the warehouse dialog below while the camera is
    // up. A scan hands its text to onScan and then closes the camera, and the camera's back button
    // just closes it.
    if (showCamera) {
        CameraScanScreen(onScanned = { text -> viewModel.onScan(text); showCamera = false },
            onBack = { showCamera = false }); return
    }

    Scaffold(
        bottomBar = {
            // 详情态下隐藏底部扫码按钮
            if (selected != null && activeProduct == null) {
                // The scan bar appears only when a warehouse is selected and no product detail is
                // open.
                Surface(color = white, shadowElevation = 8.dp) {
                    ScanButtonBar(onScan = { showCamera = true })
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).background(pageBackground)) {
            // 标题栏(详情态下返回箭头回列表)
            Row(Modifier.fillMaxWidth().background(jennyPurple)
                .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The arrow matches the BackHandler above: in detail it returns to the list,
                // otherwise it leaves via onBack. In list state the BackHandler is disabled, so
                // the system back key falls through to outer handlers.
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回",
                    modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp))
                        .clickable { if (activeProduct != null) viewModel.backToList() else onBack() }.padding(8.dp),
                    tint = white)
                Spacer(Modifier.width(8.dp))
                Text("扫码找货", Modifier.weight(1f), color = white,
                    fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // 打印机图标 — 打开标签打印机页
                Icon(Icons.Outlined.Print, "标签打印机",
                    modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp))
                        .clickable { onOpenPrinter() }.padding(8.dp),
                    tint = white)
            }

            // 当前仓库标签,点击打开仓库一览
            Surface(Modifier.fillMaxWidth().clickable { showWarehousePicker = true }, color = white) {
                WarehouseSelector(selected)
            }

            // Detail state shows a header card for the active product, then a spinner, an empty
            // note or the roll list, in that priority.
            if (activeProduct != null) {
                // ── 详情态：当前货的在库细码卷列表 ──
                Surface(Modifier.fillMaxWidth(), color = jennyPurpleLight) {
                    // A smart cast is not possible on a delegated property, so !! is used. The
                    // null check just above has already confirmed activeProduct within this
                    // composition.
                    ActiveProductCard(activeProduct!!, yards)
                }
                // Loading is checked before emptiness, so an empty yards list that is still
                // loading shows the spinner and not the "no rolls" text.
                if (loadingYards) {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = jennyPurple)
                    }
                } else if (yards.isEmpty()) {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Text("该货当前无在库细码卷", color = textLevel3)
                    }
                } else {
                    // weight(1f) lets the list take the height left under the header card and
                    // scroll inside it.
                    LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each card's print button passes that exact roll to printRoll.
                        items(yards) { y -> YardCard(y) { viewModel.printRoll(y) } }
                    }
                }
            } else {
                // ── 列表态：商品款列表 ──
                OutlinedTextField(value = query, onValueChange = viewModel::setQuery,
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    placeholder = { Text("搜索款号 / 供应商货号 / 品名") },
                    leadingIcon = { Icon(Icons.Outlined.Search, null) },
                    keyboardOptions = KeyboardOptions.Default,
                    singleLine = true)

                // The banner shows only after a scan has produced a non-null lastScan, and it sits
                // between the search field and the results.
                lastScan?.let { Surface(Modifier.fillMaxWidth(), color = jennyPurpleLight) { LastScanBanner(it) } }

                // The branches are checked in order: loading, then no warehouse, then no matches,
                // then the list.
                if (loading) {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = jennyPurple)
                    }
                } else if (selected == null) {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Text("请先选择仓库", color = textLevel3)
                    }
                } else if (filtered.isEmpty()) {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // A blank query means the warehouse itself has no stock. Otherwise the
                        // query is echoed, so searching ABC with no hits shows 没找到 "ABC".
                        Text(if (query.isBlank()) "该仓库暂无库存" else "没找到 \"$query\"", color = textLevel3)
                    }
                } else {
                    LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tapping a row calls selectProduct, which moves the screen into detail
                        // state once activeProduct is set.
                        items(filtered) { item ->
                            ProductRow(item) { viewModel.selectProduct(item) }
                        }
                    }
                }
            }
        }
    }

    // 仓库一览
    if (showWarehousePicker) {
        // The dialog only shows information: its rows have no click handlers, and both confirm and
        // dismiss just close it.
        AlertDialog(onDismissRequest = { showWarehousePicker = false },
            confirmButton = { TextButton(onClick = { showWarehousePicker = false }) { Text("关闭") } },
            title = { Text("仓库图层") },
            text = {
                Column {
                    Text("所属仓库已在工作台选定(recon 仅内扫默认全 loc 不分仓库)，本页不可切换。",
                        color = textLevel3, fontSize = 11.sp)
                    Spacer(Modifier.height(8.dp))
                    warehouses.forEachIndexed { idx, w ->
                        Row(Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text(w.name, Modifier.weight(1f), fontSize = 16.sp)
                        }
                        // Dividers go only between rows. With three warehouses, rows 0 and 1 get
                        // one and the last row gets none.
                        if (idx < warehouses.size - 1) HorizontalDivider()
                    }
                }
            })
    }
}

/** 查货列表行。 */
@Composable
internal fun ProductRow(item: StocktakeItem, onClick: () -> Unit) {
    // The whole card is the click target, not only the "查库位" label.
    Surface(Modifier.fillMaxWidth().clickable { onClick() }, shape = RoundedCornerShape(8.dp),
        color = white) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Blank parts are dropped before joining. Code "" with name "Twill" gives "Twill",
                // and if both are blank the title is empty.
                Text(listOf(item.code, item.name).filter { it.isNotBlank() }.joinToString(" "),
                    color = textLevel1, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                // Pieces are shown as stored, and meters go through trim1f, so 30.0 shows as "30".
                Text("库存 ${item.systemPcs} 匹 · ${item.systemQty.trim1f()} 米",
                    color = textLevel3, fontSize = 12.sp)
            }
            Text("查库位 ›", color = jennyPurple, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/** 在库细码卷卡片 — 一卷一行，短促（卷号 · 规格 · 缸号 / N米 / 📍库位）。 */
@Composable
internal fun YardCard(yard: StockYard, onPrint: () -> Unit) {
    // The end padding is tighter than the start because the IconButton on the right brings its own
    // touch padding.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = white) {
        Row(Modifier.padding(start = 14.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // listOfNotNull drops nulls and filter drops blanks, then the parts are joined
                // with " · ". For example, roll "R12", spec null and lot "L3" give "R12 · L3". If
                // every part is missing, the joined text is empty and ifBlank shows the
                // placeholder.
                Text(listOfNotNull(yard.rollNumber, yard.specName, yard.dyeLot)
                    .filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "(无卷号)" },
                    color = textLevel1, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(3.dp))
                // Both a null and a blank location fall to the grey 未标库位 text.
                if (!yard.location.isNullOrBlank()) {
                    Text("📍 ${yard.location}", color = jennyAmber, fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold)
                } else {
                    Text("未标库位", color = textLevel3, fontSize = 12.sp)
                }
            }
            // The roll's meters are shown right-aligned beside the text column.
            Text("${yard.yards.trim1f()} 米", color = jennyGreen, fontSize = 15.sp,
                fontWeight = FontWeight.Medium)
            // 单卷打印标签
            IconButton(onClick = onPrint) {
                // The icon only calls onPrint. What gets printed is decided by the caller's
                // printRoll.
                Icon(Icons.Outlined.Print, "打印此卷细码标签", tint = jennyPurple,
                    modifier = Modifier.size(22.dp))
            }
        }
    }
}

/**
 * A whole number prints without decimals; anything else prints one decimal, so 12.0 gives "12" and
 * 12.34 gives "12.3". The comparison works by truncating to Long and back. format uses the default
 * locale, so the decimal separator can differ between locales.
 */
internal fun Double.trim1f(): String =
    if (this == this.toLong().toDouble()) this.toLong().toString() else "%.1f".format(this)
