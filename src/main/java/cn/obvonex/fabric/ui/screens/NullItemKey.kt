/*
 * A shared function that ignores its argument and always returns null, held as one static
 * INSTANCE.
 */
package cn.obvonex.fabric.ui.screens

internal class NullItemKey : Function1<Any?, Nothing?> {
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = NullItemKey()
    }
}
