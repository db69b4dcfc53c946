/*
 * Looks up the item at an index and returns its content type.
 */
package cn.obvonex.fabric.ui.screens

private class PrinterItemContentType(val contentType: (Any) -> Any, val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType.invoke(items[index])
    }
}
