/*
 * Builds each list item's key by passing the index and its row to keySelector.
 */
package cn.obvonex.fabric.ui.screens

/** itemsIndexed 的 key：由下标和对应行算出。 */
internal class ItemKeyLambda(
    private val keySelector: (Int, StkRow) -> Any,
    private val rows: List<StkRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keySelector(index, rows[index])
}
