/*
 * Shows one pick order as a list of line cards, or a full-screen camera scanner, both driven by
 * the StateFlows of PickDetailViewModel. Data flows one way. The ViewModel's order, lines, active
 * line, loading, message, last scan, done and pending-scan flows are collected here. User actions
 * (scan, tap a card, change or remove a roll, submit) go back only through ViewModel methods. The
 * camera-open flag is the only state the screen owns, and while it is true the Scaffold is not
 * composed at all. LineCard renders one line's targets, its pre-allocated rolls still to fetch,
 * and its scanned rolls, with quantities formatted by trimN.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.obvonex.fabric.core.scan.CameraScanScreen
import cn.obvonex.fabric.ui.theme.JennyAmber
import cn.obvonex.fabric.ui.theme.JennyGreen
import cn.obvonex.fabric.ui.theme.JennyPurple
import cn.obvonex.fabric.ui.theme.JennyPurpleLight
import cn.obvonex.fabric.ui.theme.JennyRed
import cn.obvonex.fabric.ui.theme.PageBackground
import cn.obvonex.fabric.ui.theme.TextLevel1
import cn.obvonex.fabric.ui.theme.TextLevel2
import cn.obvonex.fabric.ui.theme.TextLevel3
import cn.obvonex.fabric.ui.theme.White
import java.util.Locale

/**
 * Each flow is read with collectAsState, so any emission recomposes the parts that read it.
 * Nothing is fetched here, so whatever starts loading order and lines must run inside the
 * ViewModel.
 */
@Composable
fun PickDetailScreen(onBack: () -> Unit, viewModel: PickDetailViewModel = hiltViewModel()) {
    val order by viewModel.order.collectAsState()
    val lines by viewModel.lines.collectAsState()
    val activeLine = viewModel.activeLine.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val message by viewModel.message.collectAsState()
    val lastScan by viewModel.lastScan.collectAsState()
    val done by viewModel.done.collectAsState()
    val pendingScans by viewModel.pendingScans.collectAsState()

    // Plain remember rather than rememberSaveable, so the flag starts false again whenever this
    // composition is created anew.
    val cameraOpenState = remember { mutableStateOf(false) }
    var cameraOpen by cameraOpenState
    val snackbar = remember { SnackbarHostState() }

    // 提示消息以 Snackbar 弹出，显示后清除
    LaunchedEffect(message) {
        // The effect is keyed on message, so a new value cancels the running showSnackbar and
        // restarts with the new text. In that case clearMessage is never reached for the old text.
        // When the snackbar is dismissed normally, clearMessage runs after it.
        message?.let {
            snackbar.showSnackbar(it)
            viewModel.clearMessage()
        }
    }

    // 完成后自动返回
    LaunchedEffect(done) {
        // Keyed on done, so onBack runs each time done becomes true. It also runs on first
        // composition if done is already true.
        if (done) onBack()
    }

    // The early return below swaps the whole screen for the scanner. Every scanned code goes
    // straight to viewModel.onScan, and closing only flips the local flag back.
    if (cameraOpen) {
        CameraScanScreen(
            onScanned = viewModel::onScan,
            onBack = { cameraOpen = false },
            continuous = true,
            hint = buildList {
                // Counts all pieces picked across every line. For example, lines with 2 and 3
                // picked pieces give 5.
                val assigned = lines.sumOf { it.pickedPcs }
                // The checking suffix appears only while pendingScans is above zero, for example
                // "· 正在核对 2 卷" when two rolls are still being checked.
                add("已配 ${assigned} 匹${if (pendingScans > 0) " · 正在核对 $pendingScans 卷" else ""}")
                // The message takes priority over the last scan because the Scaffold and its
                // snackbar are absent while the camera is open. When both are null, add(null)
                // inserts a null that filterNotNull drops, leaving a one-line hint.
                add(message ?: lastScan?.let { "最近扫码: $it" })
            }.filterNotNull().joinToString("\n"),
        )
        // Returning here means the Scaffold, list and bottom bar are not composed while scanning.
        return
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            Surface(color = White, shadowElevation = 8.dp) {
                // 扫描 / 拆单(暂存) / 过账; the two submit buttons stay disabled while loading or
                // while any scanned roll is still pending, so the lines cannot be sent mid-check.
                PickDetailActionRow(
                    viewModel, viewModel.loading.collectAsState(), cameraOpenState, viewModel.pendingScans.collectAsState(),
                )()
            }
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .background(PageBackground),
        ) {
            // 头部：返回 + 单号 + 客户
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(JennyPurple)
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Modifier order matters here. With size 40, then clip, then clickable, then
                // padding 8, the ripple is clipped to the rounded 40dp box and the whole box is
                // tappable, while the icon draws in the inner 24dp.
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = "返回",
                    tint = White,
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onBack)
                        .padding(8.dp),
                )
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text("扫码配货", color = White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    // The order is null until the ViewModel provides it, and until then only the
                    // title line shows.
                    order?.let {
                        Text(
                            "${it.sn}  ${it.clientName}",
                            color = White.copy(alpha = 0.85f),
                            fontSize = 12.sp,
                        )
                    }
                }
            }

            // 最近一次扫码提示
            if (lastScan != null) {
                // The banner appears once any scan has been recorded and shows only the latest
                // code.
                Surface(color = JennyPurpleLight, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "最近扫码: $lastScan",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        color = JennyPurple,
                        fontSize = 13.sp,
                    )
                }
            }

            // The spinner replaces the list only on an initial load with no lines. If lines
            // already exist, the list stays visible while loading is true, for example during
            // submit. The empty text shows only when loading is false and there are no lines.
            if (loading && lines.isEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = JennyPurple)
                }
            } else if (lines.isEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text("该单无配货明细", color = TextLevel3)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Cards are keyed by position. The active card is matched by index, and the
                    // same index goes to setActive, setRollYards and removeRoll.
                    items(
                        lines.size,
                        key = PickDetailItemKey({ i, _ -> i }, lines),
                        contentType = PickDetailItemContentType(lines),
                    ) { i -> PickDetailItemContent(lines, viewModel, activeLine)(this, i) }
                }
            }
        }
    }
}

/**
 * Draws one pick line. It reads only the LinePick passed in and reports taps, metre edits and
 * roll removals through callbacks, so all changes go through the caller.
 */
@Composable
internal fun LineCard(
    l: LinePick,
    isActive: Boolean,
    onClick: () -> Unit,
    onChange: (String, String) -> Unit,
    onRemove: (String) -> Unit,
) {
    // The product fields below give the title and the piece target.
    val p = l.product
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (isActive) Modifier.border(2.dp, JennyPurple, RoundedCornerShape(10.dp))
                else Modifier
            )
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = White,
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title joins the code with the spec name, falling back to the product name
                // when the spec is blank, and drops blank parts. For example, code "A1", spec ""
                // and name "Cotton" give "A1 Cotton". If all are blank, the title is empty.
                Text(
                    listOf(p.code, p.specName.ifBlank { p.name })
                        .filter { it.isNotBlank() }
                        .joinToString(" "),
                    modifier = Modifier.weight(1f),
                    color = TextLevel1,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (isActive) {
                    Text(
                        "当前",
                        modifier = Modifier
                            .background(JennyPurple, RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = White,
                        fontSize = 11.sp,
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            // Target and picked quantities appear in the line's unit, each paired with a piece
            // count. trimN drops the decimal part for whole numbers.
            Text(
                "待配 ${trimN(l.targetCount)} ${l.unit} / ${p.pieces} 匹    " +
                    "已配 ${trimN(l.pickedYards)} ${l.unit} / ${l.pickedPcs} 匹",
                color = TextLevel2,
                fontSize = 13.sp,
            )
            // The lambda form reads l.progress at draw time. LinearProgressIndicator coerces the
            // value into 0 to 1, so overshoot shows as a full bar.
            LinearProgressIndicator(
                progress = { l.progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                color = JennyPurple,
            )

            // The allocation count is always shown when allocated rolls exist, even if none of
            // them has a location.
            if (l.allocated.isNotEmpty()) {
                Text(
                    "预分配 ${l.allocated.size} 卷(扫卷号核对自动带出整卷数量)",
                    color = TextLevel3,
                    fontSize = 11.sp,
                )
                // 有库位信息时列出尚未扫到的预分配卷
                if (l.allocated.any { !it.location.isNullOrBlank() }) {
                    // Roll numbers are lowercased with Locale.ROOT on both sides, so "AB12"
                    // scanned matches "ab12" allocated regardless of device language.
                    val pickedKeys = l.picked.map { it.rollNumber.lowercase(Locale.ROOT) }.toSet()
                    l.allocated
                        .filter { y ->
                            val rn = y.rollNumber ?: ""
                            rn.isNotBlank() && rn.lowercase(Locale.ROOT) !in pickedKeys
                        }
                        .forEach { y ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 3.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    "待取 ${y.rollNumber ?: ""}",
                                    modifier = Modifier.weight(1f),
                                    color = TextLevel2,
                                    fontSize = 12.sp,
                                )
                                // The whole block needs only one allocated roll with a location,
                                // so individual rows may still lack the location tag and its
                                // spacer.
                                if (!y.location.isNullOrBlank()) {
                                    Text(
                                        "📍${y.location}",
                                        color = JennyAmber,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                    Spacer(Modifier.width(8.dp))
                                }
                                // The allocated length uses the line's unit, not one stored on the
                                // roll.
                                Text(
                                    "${trimN(y.yards)} ${l.unit}",
                                    color = TextLevel3,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                }
            }

            // Scanned rolls are listed in the order of l.picked, after the pending allocated ones.
            for (r in l.picked) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(r.rollNumber, color = TextLevel1, fontSize = 13.sp)
                        if (r.location.isNotBlank()) {
                            Text("📍 ${r.location}", color = TextLevel3, fontSize = 11.sp)
                        }
                    }
                    // Rolls found in inventory show their length in green, editable; each edit goes
                    // to onChange. Rolls not found show a red "未匹配库存" label instead of a length.
                    if (r.fromInventory) {
                        var yardsText by remember(r.rollNumber) { mutableStateOf(trimN(r.yards)) }
                        OutlinedTextField(
                            value = yardsText,
                            onValueChange = { yardsText = it; onChange(r.rollNumber, it) },
                            modifier = Modifier.width(120.dp),
                            textStyle = LocalTextStyle.current.copy(color = JennyGreen, fontSize = 14.sp, fontWeight = FontWeight.Medium),
                            suffix = { Text(l.unit, fontSize = 12.sp) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        )
                    } else {
                        Text(
                            "未匹配库存",
                            color = JennyRed,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    // Removal passes the roll number as shown, and matching it to a roll is left
                    // to the callback.
                    Text(
                        "✕",
                        modifier = Modifier
                            .padding(start = 10.dp)
                            .clickable { onRemove(r.rollNumber) },
                        color = JennyRed,
                        fontSize = 18.sp,
                    )
                }
            }
        }
    }
}

/**
 * Whole values print without decimals and others print with one decimal: 12.0 gives "12" and 12.34
 * gives "12.3". String.format uses the default locale, so the decimal separator can be a comma on
 * some devices.
 */
private fun trimN(d: Double): String =
    if (d == d.toLong().toDouble()) d.toLong().toString() else "%.1f".format(d)
