/*
 * Three composable lambdas nest into each other: lambda_3 wraps lambda_2 in JennyWarehouseTheme,
 * lambda_2 shows lambda_1 in a full-screen Surface colored by getPageBackground, and lambda_1
 * draws AppRoot.
 */
package cn.obvonex.fabric

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.obvonex.fabric.ui.theme.JennyWarehouseTheme
import cn.obvonex.fabric.ui.theme.getPageBackground

/**
 * MainActivity 使用的 Composable lambda 单例：主题 → 全屏 Surface → AppRoot。
 */
public object `ComposableSingletons$MainActivityKt` {
  internal val lambda_1: @Composable () -> Unit = @Composable {
    AppRoot()
  }

  internal val lambda_2: @Composable () -> Unit = @Composable {
    Surface(
      modifier = Modifier.fillMaxSize(),
      color = getPageBackground(),
    ) { lambda_1() }
  }

  /**
   * This is the outermost layer; calling lambda_2 or lambda_1 directly skips the theme.
   */
  internal val lambda_3: @Composable () -> Unit = @Composable {
    JennyWarehouseTheme { lambda_2() }
  }
}
