/*
 * Draws one lazy-list row by index: a white, rounded card that spans the full width, shows
 * DocCardContent for the StockDoc at that index, and passes that doc to onOpenDetail when tapped.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.obvonex.fabric.data.model.StockDoc
import cn.obvonex.fabric.ui.theme.white

internal class PickingScreenItemContent(
  private val items: List<StockDoc>,
  private val onOpenDetail: (StockDoc) -> Unit,
) : @Composable
(LazyItemScope, Int) -> Unit {
  @Composable
  override operator fun invoke(scope: LazyItemScope, index: Int) {
    val doc = items[index]
    // The click lambda is remembered with onOpenDetail and doc as keys, so recompositions that
    // keep the same pair reuse one lambda. A new one is built only when either key changes.
    Surface(
      color = white,
      shape = RoundedCornerShape(10.dp),
      modifier =
        Modifier.fillMaxWidth().clickable(
          onClick = remember(onOpenDetail, doc) { { onOpenDetail(doc) } },
        ),
    ) {
      Column(modifier = Modifier.fillMaxWidth()) { DocCardContent(doc) }
    }
  }
}
