/*
 * Turns a per-item key function into an index-based one by reading the StockDoc at each index.
 */
package cn.obvonex.fabric.ui.screens

import cn.obvonex.fabric.data.model.StockDoc

internal class PickingScreenKeyLambda(
  private val key: (item: StockDoc) -> Any,
  private val items: List<StockDoc>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    val item = items[index]
    return key.invoke(item)
  }
}
