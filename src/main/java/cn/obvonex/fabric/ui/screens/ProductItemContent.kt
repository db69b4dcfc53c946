/*
 * Composes one entry of a lazy list of stocktake items: it fetches the item at the given index,
 * remembers a ProductClick built from the view model and that item, and passes both to ProductRow.
 * The changed flags may let the whole body be skipped; otherwise optional tracing and two nested
 * replace groups bracket the work.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import cn.obvonex.fabric.data.model.StocktakeItem

internal class ProductItemContent(
    private val items: List<StocktakeItem>,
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
        // If the caller left these bits at zero, the composer is asked whether scope changed,
        // adding 4 if so and 2 if not.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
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
            // An index outside items throws here.
            val item: StocktakeItem = this.items[index]
            composer.startReplaceGroup(1702466957)
            composer.startReplaceGroup(1301845114)
            // The callback is rebuilt only when the view model instance or the item changed, or
            // the slot is still empty; otherwise the stored one is reused.
            val invalid = composer.changedInstance(this.viewModel) or composer.changed(item)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = ProductClick(this.viewModel, item)
                composer.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            val function = onClick as () -> Unit
            composer.endReplaceGroup()
            // ProductRow is composable and this invoke is not, so it is reached through a composable
            // lambda, whose compiled form takes the composer and the changed flags.
            val content: @Composable (StocktakeItem, () -> Unit) -> Unit = { v, f -> ProductRow(v, f) }
            @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
            val lowered = content as (StocktakeItem, () -> Unit, Composer, Int) -> Unit
            lowered(item, function, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
