/*
 * Supplies each list item's content type: null for every index, so items share one type.
 */
package cn.obvonex.fabric.ui.screens

/** itemsIndexed 的 contentType：始终为 null。 */
internal class ItemTypeLambda(private val rows: List<StkRow>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_EXPRESSION")
        rows[index]
        return null
    }
}
