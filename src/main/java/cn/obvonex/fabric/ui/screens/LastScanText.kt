/*
 * Shows the latest scan message as a single purple text line, 13sp with 18sp line height, padded
 * 16dp sideways and 8dp vertically.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.obvonex.fabric.ui.theme.jennyPurple

@Composable
internal fun LastScanText(
    lastScan: State<String?>
) {
        // lastScan.value is read with a non-null assertion, so callers must place this composable
        // only while the value is non-null; a null value throws.
        Text(
                text = lastScan.value!!,
                color = jennyPurple,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
}
