/*
 * Adapts a key function taking an index and a line into the index-only key lambda the lazy list
 * expects.
 */
package cn.obvonex.fabric.ui.screens

internal class PickDetailItemKey(
    private val key: (Int, LinePick) -> Any,
    private val items: List<LinePick>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
