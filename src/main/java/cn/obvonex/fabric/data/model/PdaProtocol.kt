/*
 * Checks whether a parsed server reply reports PDA login support, matching it against the platform
 * name and protocol number defined here.
 */
package cn.obvonex.fabric.data.model

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

const val PDA_PLATFORM: String = "pda"

const val PDA_PROTOCOL: Int = 1

internal fun JsonObject.supportsPdaLogin(): Boolean {
    val data = get("data")?.takeIf { it.isJsonObject }?.asJsonObject
    // A missing field compares as null and fails, and a data value that is not an object counts as
    // absent.
    return get("code") == JsonPrimitive(200) &&
        data != null &&
        data.get("protocolVersion") == JsonPrimitive(PDA_PROTOCOL) &&
        data.get("platform") == JsonPrimitive(PDA_PLATFORM) &&
        data.get("isolatedSession") == JsonPrimitive(true)
}
