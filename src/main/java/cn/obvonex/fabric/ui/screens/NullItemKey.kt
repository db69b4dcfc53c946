package cn.obvonex.fabric.ui.screens

import kotlin.jvm.internal.Lambda

/**
 * Gives every item a null key or content type, so the list keeps its default.
 */
internal class NullItemKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = NullItemKey()
    }
}
