/*
 * Gives every row a null content type, after indexing items, which bounds-checks the index.
 */
package cn.obvonex.fabric.ui.screens

internal class PickDetailItemContentType(private val items: List<LinePick>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
