/*
 * Shows a modal prompt for an available app update, driven entirely by caller state: `info`
 * supplies the version, changelog and force flag, a non-null `progress` means a download is
 * running, and a non-null `error` adds a message. The dialog starts no work itself; it reports
 * taps through `onUpdate` and `onDismiss`, and the caller feeds back new progress or error values.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.obvonex.fabric.core.update.AppVersionInfo
import cn.obvonex.fabric.ui.theme.jennyPurple
import cn.obvonex.fabric.ui.theme.jennyRed
import cn.obvonex.fabric.ui.theme.textLevel1
import cn.obvonex.fabric.ui.theme.textLevel3
import cn.obvonex.fabric.ui.theme.white

@Composable
fun UpdateDialog(
    info: AppVersionInfo,
    progress: Int?,
    error: String?,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Any non-null value, even 0, counts as downloading, which disables the update button and
    // blocks every way of dismissing.
    val downloading = progress != null
    // Back presses and outside taps reach onDismiss only for a non-forced update with no download
    // running; otherwise the dialog stays open.
    AlertDialog(
        onDismissRequest = { if (!info.forceUpdate && !downloading) onDismiss() },
        title = { Text("发现新版本 ${info.versionName}", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // A blank changelog, whether empty or whitespace only, hides the whole section,
                // heading included.
                if (info.changelog.isNotBlank()) {
                    Text("更新内容", fontSize = 13.sp, color = textLevel3)
                    Spacer(Modifier.height(4.dp))
                    Text(info.changelog, fontSize = 14.sp, color = textLevel1)
                }
                if (downloading) {
                    Spacer(Modifier.height(16.dp))
                    // Progress is read as a percentage, so 45 becomes 0.45 of the bar width;
                    // values outside 0..100 are passed through unclamped.
                    LinearProgressIndicator(
                        progress = { (progress ?: 0) / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = jennyPurple,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text("正在下载 $progress%", fontSize = 12.sp, color = textLevel3)
                }
                // The error appears independently of the download state, so it can sit below a
                // running progress bar.
                if (error != null) {
                    Spacer(Modifier.height(10.dp))
                    Text(error, fontSize = 13.sp, color = jennyRed)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onUpdate,
                enabled = !downloading,
                colors = ButtonDefaults.buttonColors(containerColor = jennyPurple),
            ) {
                // The label switches while downloading, and the disabled button keeps onUpdate
                // from firing again mid-download.
                Text(if (downloading) "下载中…" else "立即更新", color = white)
            }
        },
        dismissButton = {
            if (!info.forceUpdate && !downloading) {
                // The button is omitted under the same condition that blocks onDismissRequest, so
                // a forced update offers only the update action.
                TextButton(onClick = onDismiss) { Text("暂不更新") }
            }
        },
    )
}
