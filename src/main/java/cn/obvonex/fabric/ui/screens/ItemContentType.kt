/*
 * Maps a list index to the content type that contentType computes for the item at that index.
 */
package cn.obvonex.fabric.ui.screens

internal class ItemContentType(
    private val contentType: Function1<Any?, Any>,
    private val items: List<Any?>
) :
    Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return contentType.invoke(items[index])
    }
}
