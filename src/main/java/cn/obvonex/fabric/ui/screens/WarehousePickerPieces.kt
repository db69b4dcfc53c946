package cn.obvonex.fabric.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Text of the warehouse picker's only button, which just closes the dialog. */
@Composable
internal fun DismissButtonText() {
    Text("关闭")
}

/** Title of the warehouse picker dialog. */
@Composable
internal fun PickerTitle() {
    Text("选择仓库")
}
