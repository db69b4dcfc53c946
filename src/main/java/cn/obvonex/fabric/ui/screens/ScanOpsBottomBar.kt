/*
 * Lays out the bottom row of the scan screen: a bold summary of how many rolls were scanned and
 * their total length, followed by a camera button and a submit button. The camera button only sets
 * the shared showCamera state to true, and whoever owns that state decides what opens. The submit
 * button passes the current mode to viewModel.submit. It is enabled only while loading is false
 * and at least one item has been scanned.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.obvonex.fabric.ui.theme.jennyPurple
import cn.obvonex.fabric.ui.theme.white

@Composable
internal fun ScanOpsBottomBar(
    total: Int,
    totalQty: Double,
    viewModel: ScanOpsViewModel,
    mode: ScanOpsMode,
    showCamera: MutableState<Boolean>,
    loading: State<Boolean>
) {
        // The 44dp bottom padding is added on top of the navigation bar inset, so the row sits
        // well above the system bar.
        Row(
                modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 12.dp, end = 12.dp, top = 10.dp, bottom = 44.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Two lines: the scanned count, then totalQty formatted by trimQty and labelled in
                // metres.
                Text(
                    text = "已扫 $total 匹\n${trimQty(totalQty)} 米",
                    color = jennyPurple,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 4.dp),
                )
                // The weighted spacer takes up all leftover width and pushes both buttons to the
                // right edge. spacedBy still puts 10dp gaps on either side of it.
                Spacer(modifier = Modifier.weight(1f))

                // Camera alternative
                OutlinedButton(
                    onClick = { showCamera.value = true },
                    modifier = Modifier.height(46.dp),
                ) {
                    // The content description is null because the text label next to the icon
                    // already names the button.
                    Icon(Icons.Filled.QrCodeScanner, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("相机", fontSize = 12.sp)
                }

                // Submit button
                Button(
                    onClick = { viewModel.submit(mode) },
                    enabled = !loading.value && total > 0,
                    modifier = Modifier.height(46.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = jennyPurple),
                ) {
                    // The label follows the mode: OUTBOUND shows the confirm-outbound text, and
                    // every other mode shows confirm-transfer. Because of the enabled rule, total
                    // = 0 keeps the button disabled even when loading is false.
                    Text(
                        text = if (mode == ScanOpsMode.OUTBOUND) "确认出库" else "确认调拨",
                        fontWeight = FontWeight.SemiBold,
                        color = white,
                    )
                }
          }
}
