/*
 * Draws the find-goods bottom bar: a hint that the PDA's hardware scan key works at any time,
 * beside a button for camera scanning. The bar only reports the button press through onScan, so
 * opening the camera is left to whoever supplies that callback.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.obvonex.fabric.ui.theme.jennyPurple
import cn.obvonex.fabric.ui.theme.textLevel3
import cn.obvonex.fabric.ui.theme.white

/** 找货页底栏：PDA 扫描键随时可扫，按钮打开摄像头扫码。 */
@Composable
internal fun ScanButtonBar(onScan: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the hint take only the width the button leaves, so a long hint wraps
        // instead of squeezing the button.
        Text("按 PDA 扫描键扫货品条码即可找货", Modifier.weight(1f), color = textLevel3, fontSize = 12.sp)
        // The fixed 46 dp height keeps the button the same size however many lines the hint wraps
        // to.
        Button(
            onClick = onScan,
            modifier = Modifier.height(46.dp),
            colors = ButtonDefaults.buttonColors(containerColor = jennyPurple),
        ) {
            // The content description is null because the text beside the icon already labels the
            // button.
            Icon(Icons.Filled.QrCodeScanner, null, Modifier.size(18.dp), tint = white)
            Spacer(Modifier.width(4.dp))
            Text("摄像头扫码", color = white, fontWeight = FontWeight.SemiBold)
        }
    }
}
