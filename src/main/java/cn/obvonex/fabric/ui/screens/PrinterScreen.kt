/*
 * Renders the label-printer settings page, reading the paired device list, busy flag, pending
 * message and connected printer name from PrinterViewModel as Compose state, and sending every
 * user action back to it. On first composition it asks for Bluetooth connect and scan permissions
 * on Android 12 and later, then loads the paired devices once the permission dialog returns. Older
 * releases load the devices at once. Messages from the view model show as snackbars and are
 * cleared afterwards. The connected name drives the status banner, the disconnect button and the
 * label on each device card.
 */
package cn.obvonex.fabric.ui.screens

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.obvonex.fabric.ui.theme.jennyGreen
import cn.obvonex.fabric.ui.theme.jennyPurple
import cn.obvonex.fabric.ui.theme.pageBackground
import cn.obvonex.fabric.ui.theme.textLevel1
import cn.obvonex.fabric.ui.theme.textLevel3
import cn.obvonex.fabric.ui.theme.white

/** 标签打印机设置页：列出已配对的蓝牙设备并连接。 */
@Composable
fun PrinterScreen(onBack: () -> Unit, viewModel: PrinterViewModel = hiltViewModel()) {
    // Each collectAsState recomposes the screen whenever its view model flow emits, so the screen
    // keeps no copy of this state.
    val devices by viewModel.devices.collectAsState()
    val busy by viewModel.busy.collectAsState()
    val message by viewModel.message.collectAsState()
    val connected by viewModel.connected.collectAsState()
    val snackbar = remember { SnackbarHostState() }

    // Keyed on message, so the effect restarts for each new value. showSnackbar suspends until the
    // snackbar is dismissed or times out, and only then is clearMessage called. A new message
    // arriving meanwhile cancels the running effect and starts again with the new text.
    LaunchedEffect(message) { message?.let { snackbar.showSnackbar(it); viewModel.clearMessage() } }

    // 运行时蓝牙权限（API31+ 需 CONNECT/SCAN）
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { viewModel.loadDevices() }
    // Keyed on Unit, so this runs once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The launcher callback ignores the grant results and calls loadDevices either way, so
            // the list load also runs after the user denies.
            permLauncher.launch(arrayOf("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"))
        } else {
            // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions only from API 31, so
            // older releases skip the request.
            viewModel.loadDevices()
        }
    }

    // The scaffold padding goes on the column so that content stays clear of the scaffold insets.
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).background(pageBackground)) {
            Row(
                Modifier.fillMaxWidth().background(jennyPurple).padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 40 dp box with 8 dp of inner padding leaves a 24 dp icon inside a larger touch
                // target. clip comes before clickable so the ripple stays inside the rounded
                // corners.
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    "返回",
                    modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onBack).padding(8.dp),
                    tint = white,
                )
                Spacer(Modifier.width(8.dp))
                Text("标签打印机", color = white, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }

            // The banner is tinted 12 percent green while a printer name is present and white
            // otherwise.
            Surface(
                Modifier.fillMaxWidth(),
                color = if (connected != null) jennyGreen.copy(alpha = 0.12f) else white,
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // For example, connected = "P1" shows "已连接：P1" in green, while null shows the
                    // not-connected text in the normal colour.
                    Text(
                        text = connected?.let { "已连接：$it" } ?: "未连接打印机",
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        color = if (connected != null) jennyGreen else textLevel1,
                    )
                    // While connected, this line is blank.
                    Text(
                        text = if (connected != null) ""
                        else "纯蓝牙 SPP 直连对时QR贴纸打印机（非云盒版）",
                        fontSize = 12.sp, color = textLevel3,
                    )
                }
            }

            // This button exists only while a printer name is present and is disabled while busy.
            if (connected != null) {
                Button(
                    onClick = viewModel::disconnect,
                    modifier = Modifier.fillMaxWidth().padding(12.dp).height(48.dp),
                    enabled = !busy,
                    colors = ButtonDefaults.buttonColors(containerColor = jennyPurple),
                ) { Text("断开连接") }
            }

            // 标签尺寸（mm）与测试打印
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each keystroke is written straight into widthMm or heightMm. Nothing here parses
                // or checks the text.
                OutlinedTextField(
                    value = viewModel.widthMm, onValueChange = { viewModel.widthMm = it },
                    modifier = Modifier.weight(1f), label = { Text("宽(mm)") }, singleLine = true,
                )
                OutlinedTextField(
                    value = viewModel.heightMm, onValueChange = { viewModel.heightMm = it },
                    modifier = Modifier.weight(1f), label = { Text("高(mm)") }, singleLine = true,
                )
            }
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Unlike test print, the save button stays enabled while busy.
                OutlinedButton(onClick = viewModel::saveSize, modifier = Modifier.weight(1f)) { Text("保存尺寸") }
                Button(
                    onClick = viewModel::testPrint,
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    colors = ButtonDefaults.buttonColors(containerColor = jennyPurple),
                ) { Text("测试打印") }
            }

            // A manual refresh calls loadDevices without asking for permissions again.
            Surface(Modifier.fillMaxWidth().padding(top = 8.dp), color = white) {
                Text(
                    "刷新设备列表",
                    Modifier.clickable { viewModel.loadDevices() }.padding(16.dp),
                    color = jennyPurple, fontSize = 14.sp,
                )
            }
            Text("已配对设备(先在系统蓝牙设置里配对打印机)", Modifier.padding(16.dp), color = textLevel3, fontSize = 12.sp)
            // The bar takes space only while busy, so the list shifts down during work.
            if (busy) {
                LinearProgressIndicator(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = jennyPurple,
                )
            }
            // weight(1f) gives the list the height left in the column. A LazyColumn needs that
            // bounded height inside a Column.
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are given by index count with no keys, so list items are tracked by
                // position.
                items(devices.size) { index ->
                    val dev = devices[index]
                    // Tapping a card calls connect for that device even when it is already
                    // connected or busy is set.
                    ListCard(onClick = { viewModel.connect(dev) }) {
                        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(dev.name, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = textLevel1, maxLines = 1)
                                Text(dev.mac, fontSize = 12.sp, color = textLevel3)
                            }
                            // The match is on name, not MAC, so two paired devices with the same
                            // name both show "已连接".
                            Text(
                                if (connected == dev.name) "已连接" else "连接",
                                color = jennyPurple, fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }
    }
}
