/*
 * Content-type function that returns null for every item it receives.
 */
package cn.obvonex.fabric.ui.screens

internal object PickingScreenDefaultContentTypeLambda : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
