/*
 * Matches scanned barcode text against stocktake items and stock yard rolls. Each comparison first
 * trims and uppercases both sides, then accepts an exact match or a substring match. Roll keys are
 * pulled separately from URL-like scans that contain an /r/ segment. Matching a yard to an item
 * prefers numeric ids and falls back to the same fuzzy text comparison.
 */
package cn.obvonex.fabric.util

import cn.obvonex.fabric.data.model.StockYard
import cn.obvonex.fabric.data.model.StocktakeItem

fun normalizeInventoryScanCode(value: String?): String =
    value.orEmpty()
        .trim()
        .uppercase()

fun extractRollPublicKeys(value: String?): List<String> {
    val raw = value.orEmpty().trim()
    if (raw.isBlank()) return emptyList()

    val keys = linkedSetOf<String>()

    fun add(candidate: String) {
        // For "host/r/AB12/?t=1", the text after the marker, "AB12/?t=1", loses its query and then
        // its trailing slash, which leaves "AB12".
        val normalized = candidate
            .substringBefore('?')
            .substringBefore('#')
            .trim()
            .trim('/')
        if (normalized.isBlank()) return

        keys += normalized
    }

    // Markers are found in a lowercased copy but keys are cut from raw, so the keys keep their
    // case. Each key runs to the end of the text, so "x/r/A/r/B" yields "A/r/B" and then "B".
    val lowerRaw = raw.lowercase()
    var markerIndex = lowerRaw.indexOf("/r/")
    while (markerIndex >= 0) {
        add(raw.substring(markerIndex + 3))
        markerIndex = lowerRaw.indexOf("/r/", markerIndex + 3)
    }

    // This handles a marker at the very start with no leading slash. A leading "/r/" is already
    // caught by the loop above, and the linked set keeps one copy of each key in first-seen order.
    if (lowerRaw.startsWith("r/")) {
        add(raw.drop(2))
    }
    if (lowerRaw.startsWith("/r/")) {
        add(raw.drop(3))
    }

    return keys.toList()
}

private fun fieldMatches(scanCode: String?, field: String?): Boolean {
    val scan = normalizeInventoryScanCode(scanCode)
    val candidate = normalizeInventoryScanCode(field)
    if (scan.isBlank()) return false
    // A substring match needs the contained side to have at least 3 characters, so scan "AB1234"
    // matches field "1234" but not field "12".
    return candidate.isNotBlank() && (
        scan == candidate ||
            (candidate.length >= 3 && scan.contains(candidate)) ||
            (scan.length >= 3 && candidate.contains(scan))
        )
}

fun StocktakeItem.matchesScanCode(scanCode: String): Boolean =
    fieldMatches(scanCode, code) || fieldMatches(scanCode, specCode)

fun StockYard.matchesScanCode(scanCode: String): Boolean {
    val scan = normalizeInventoryScanCode(scanCode)
    // An id of 0 or less becomes null, so it can never equal a scan.
    val rollIdText = id.takeIf { it > 0 }?.toString()
    return scan == rollIdText ||
        fieldMatches(scanCode, rollNumber) ||
        fieldMatches(scanCode, productCode) ||
        fieldMatches(scanCode, specCode) ||
        fieldMatches(scanCode, dyeLot)
}

fun StockYard.matchesAnyScanCode(scanCodes: Iterable<String>): Boolean =
    scanCodes.any { matchesScanCode(it) }

fun StockYard.matchesSpecificRollScanCode(scanCode: String): Boolean {
    val scan = normalizeInventoryScanCode(scanCode)
    if (scan.isBlank()) return false
    val rollIdText = id.takeIf { it > 0 }?.toString()
    // Only exact matches count here, with no substring matching and no product, spec or dye lot
    // fields.
    return scan == rollIdText || scan == normalizeInventoryScanCode(rollNumber)
}

fun StockYard.matchesAnySpecificRollScanCode(scanCodes: Iterable<String>): Boolean =
    scanCodes.any { matchesSpecificRollScanCode(it) }

fun StocktakeItem.matchesYard(yard: StockYard): Boolean {
    val sameProductById = yard.productId > 0 && sampleId == yard.productId
    val sameSpecById = yard.specId > 0 && specId == yard.specId
    // Once the product ids agree, a zero spec id on either side acts as a wildcard.
    if (sameProductById && (sameSpecById || specId == 0L || yard.specId == 0L)) return true

    return fieldMatches(code, yard.productCode) &&
        fieldMatches(specCode, yard.specCode)
}
