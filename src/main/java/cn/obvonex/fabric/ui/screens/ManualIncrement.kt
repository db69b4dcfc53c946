/*
 * A no-argument callback that passes row idx and 1 to vm.manualBump.
 */
package cn.obvonex.fabric.ui.screens

/** 手动 +1。 */
internal class ManualIncrement(
    private val vm: ScanStocktakeViewModel,
    private val idx: Int,
) : () -> Unit {
    override fun invoke() {
        vm.manualBump(idx, 1)
    }
}
