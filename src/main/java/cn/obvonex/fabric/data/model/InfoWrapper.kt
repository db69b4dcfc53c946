/*
 * Wraps a nullable value under an info field, null by default.
 */
package cn.obvonex.fabric.data.model

data class InfoWrapper<T>(val info: T? = null)
