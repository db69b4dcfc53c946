/*
 * Turns an index into a key by passing that item to key.
 */
package cn.obvonex.fabric.ui.screens

private class PrinterItemKey(val key: (Any) -> Any, val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
