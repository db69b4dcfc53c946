/*
 * Turns a per-item content-type function into an index-based one.
 */
package cn.obvonex.fabric.ui.screens

import cn.obvonex.fabric.data.model.StockDoc

internal class PickingScreenContentTypeLambda(
  private val contentType: (item: StockDoc) -> Any?,
  private val items: List<StockDoc>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // Throws when index falls outside items.
    return contentType(items[index])
  }
}
