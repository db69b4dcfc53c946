/*
 * Draws an 18 dp close icon in the muted textLevel3 tint. Its content description 移除 is what
 * accessibility services read out.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.obvonex.fabric.ui.theme.textLevel3

/** The icon of a scanned roll's remove button. */
@Composable
internal fun RemoveIconContent() {
    Icon(Icons.Outlined.Close, contentDescription = "移除", tint = textLevel3, modifier = Modifier.size(18.dp))
}
