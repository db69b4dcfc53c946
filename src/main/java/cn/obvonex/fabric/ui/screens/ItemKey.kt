/*
 * Turns a per-item key function into an index-based one by looking up items[index] first.
 */
package cn.obvonex.fabric.ui.screens

internal class ItemKey(private val key: Function1<Any?, Any>, private val items: List<Any?>) :
    Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
