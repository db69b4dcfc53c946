/*
 * Pins down the scan-code matching helpers with one fixed roll. Public keys are cut from a link or
 * an r/ prefix, and plain codes give none. A specific roll matches only its whole roll number,
 * ignoring case and surrounding spaces, or its id. A stocktake row accepts a roll by product and
 * spec id, falls back to codes when ids are 0, and accepts any spec when the row has no spec id.
 */
package cn.obvonex.fabric.util

import cn.obvonex.fabric.data.model.StockYard
import cn.obvonex.fabric.data.model.StocktakeItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The matching rules that J8/J9 (and the other scan screens) rest on. */
class InventoryScanMatchTest {
    /**
     * Product 101 with spec 1012 (FB-2301-02), roll number B24-0008 and id 5008, used by every
     * case below.
     */
    private val roll = StockYard(
        id = 5008, productId = 101, productCode = "FB-2301", specId = 1012, specCode = "FB-2301-02",
        dyeLot = "D240318", rollNumber = "B24-0008",
    )

    @Test
    fun publicKeyIsCutFromALinkOrAnRPrefixAndPlainCodesHaveNone() {
        // Spaces are trimmed and the key is the path segment after /R/. The trailing slash, query
        // and fragment are dropped.
        assertEquals(listOf("y8Mbss8AA4LZ"), extractRollPublicKeys(" https://x.example/R/y8Mbss8AA4LZ/?t=1#top "))
        assertEquals(listOf("k9"), extractRollPublicKeys("r/k9"))
        // A plain roll number yields no key. A link with an empty key after /r/ yields none
        // either.
        assertEquals(emptyList<String>(), extractRollPublicKeys("B24-0008"))
        assertEquals(emptyList<String>(), extractRollPublicKeys("https://x.example/r/?t=1"))
    }

    @Test
    fun aSpecificRollMatchesOnlyItsWholeNumberOrId() {
        // Matching ignores case and surrounding spaces.
        assertTrue(roll.matchesSpecificRollScanCode(" b24-0008 "))
        assertTrue(roll.matchesSpecificRollScanCode("5008"))
        // A prefix of the roll number, or its dye lot, is not a match.
        assertFalse(roll.matchesSpecificRollScanCode("B24-000"))
        assertFalse(roll.matchesSpecificRollScanCode("D240318"))
        assertFalse(roll.matchesSpecificRollScanCode(""))
        // A roll with id 0 and an empty roll number never matches, even the text "0".
        assertFalse(roll.copy(id = 0, rollNumber = "").matchesSpecificRollScanCode("0"))
    }

    @Test
    fun aRollJoinsTheRowOfItsProductAndSpecOnly() {
        // The white row has spec 1011 and the roll has 1012, so they do not match. The navy row
        // shares spec 1012, so it does.
        val white = StocktakeItem(sampleId = 101, code = "FB-2301", specId = 1011, specCode = "FB-2301-01")
        val navy = white.copy(specId = 1012, specCode = "FB-2301-02")
        assertFalse(white.matchesYard(roll))
        assertTrue(navy.matchesYard(roll))
        // No spec on either side: any spec of the product.
        assertTrue(white.copy(specId = 0).matchesYard(roll))
        // Without ids the codes decide.
        assertTrue(navy.copy(sampleId = 0, specId = 0).matchesYard(roll.copy(productId = 0, specId = 0)))
        // With all ids 0 the spec codes decide: FB-2301-01 differs from the roll's FB-2301-02, so
        // the row is rejected even though both product codes are FB-2301.
        assertFalse(white.copy(sampleId = 0, specId = 0).matchesYard(roll.copy(productId = 0, specId = 0)))
    }
}
