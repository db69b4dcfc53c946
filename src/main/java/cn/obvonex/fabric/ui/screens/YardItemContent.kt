/*
 * Composes one card of a lazy list of stock yards: it takes the yard at the given index, remembers
 * a YardClick made from the view model and that yard, and hands both to YardCard. When the changed
 * flags and composer allow, the body is skipped; otherwise two nested replace groups, inside
 * optional tracing, wrap the callback and the card.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import cn.obvonex.fabric.data.model.StockYard

internal class YardItemContent(
    private val items: List<StockYard>,
    private val viewModel: FindGoodsViewModel
) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            // Likewise for index: 32 if the composer sees it changed, 16 if not, unless the
            // caller's flags already set these bits.
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip recomposition when neither the scope nor the index has changed
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            val yard: StockYard = this.items[index]
            composer.startReplaceGroup(1700849625)
            composer.startReplaceGroup(1301792787)
            val invalid = composer.changedInstance(this.viewModel) or composer.changed(yard)
            var onClick = composer.rememberedValue()
            // A new YardClick replaces the stored one only when the view model instance or the
            // yard differs, or nothing is stored yet.
            if (invalid || onClick === Composer.Empty) {
                onClick = YardClick(this.viewModel, yard)
                composer.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            val function = onClick as () -> Unit
            // Ends only the inner group around the remembered callback; the outer one, opened
            // first, must close after YardCard so starts and ends stay paired.
            composer.endReplaceGroup()
            // YardCard is composable and this invoke is not, so it is reached through a composable
            // lambda, whose compiled form takes the composer and the changed flags.
            val content: @Composable (StockYard, () -> Unit) -> Unit = { v, f -> YardCard(v, f) }
            @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
            val lowered = content as (StockYard, () -> Unit, Composer, Int) -> Unit
            lowered(yard, function, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
