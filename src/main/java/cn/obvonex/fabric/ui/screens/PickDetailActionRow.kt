/*
 * Draws the bottom row of three equal-width buttons on the pick detail screen. The first opens the
 * camera by setting a shared flag, and the other two call the view model's submit with false or
 * true. Enablement is read from observable state during composition, so the row recomposes
 * whenever loading or the pending scan count changes.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.obvonex.fabric.ui.theme.jennyPurple

// 底部操作按钮行：扫描 / 拆单 / 过账
internal class PickDetailActionRow(
    private val viewModel: PickDetailViewModel,
    private val loading: State<Boolean>,
    private val showCamera: MutableState<Boolean>,
    private val pendingScans: State<Int>,
) {
    /**
     * The invoke operator lets the owner render this row with a plain call, and reading each
     * State's value here subscribes the row to that state.
     */
    @Composable
    operator fun invoke() {
        // 拆单/过账钮在加载中或仍有待处理扫码时禁用
        val postBusy = loading.value || pendingScans.value != 0
        // Navigation bar padding plus a 44dp bottom margin keeps the buttons above the system bar,
        // and weight(1f) on each button splits the width into thirds.
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding()
                .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 44.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
        ) {
                // 打开相机扫码
                OutlinedButton(
                    onClick = { showCamera.value = true }, modifier = Modifier.weight(1f).height(46.dp),
                    enabled = !loading.value,
                    contentPadding = PaddingValues(horizontal = 8.dp)
                ) { Text("减扫描\n右下点1次", textAlign = TextAlign.Center, lineHeight = 15.sp, fontSize = 12.sp) }

                // The split button passes false to submit and the post button passes true. Both
                // use postBusy, so for example loading false with 2 pending scans disables them
                // while the scan button stays enabled.
                OutlinedButton(
                    onClick = { viewModel.submit(false) }, modifier = Modifier.weight(1f).height(46.dp),
                    enabled = !postBusy
                ) { Text("拆单") }

                // The filled button with the theme colour sets posting apart from the two outlined
                // buttons.
                Button(
                    onClick = { viewModel.submit(true) }, modifier = Modifier.weight(1f).height(46.dp),
                    enabled = !postBusy,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = jennyPurple
                    )
                ) { Text("过账") }
            }
    }
}
