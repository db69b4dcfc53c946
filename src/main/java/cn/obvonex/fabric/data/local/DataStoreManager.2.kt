package cn.obvonex.fabric.data.local

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import cn.obvonex.fabric.data.model.PdaSession

/**
 * Migrations run before the first read, so stale account data is cleared before session() sees it.
 */
val Context.dataStore by preferencesDataStore(
    name = "jenny_warehouse",
    produceMigrations = { listOf(LegacySessionMigration) }
)

private val TOKEN = stringPreferencesKey("token")
private val USER_ID = longPreferencesKey("user_id")
private val USER_NAME = stringPreferencesKey("user_name")
private val USER_MOBILE = stringPreferencesKey("user_mobile")
private val COMPANY_ID = longPreferencesKey("company_id")
private val COMPANY_NAME = stringPreferencesKey("company_name")
private val IS_LOGGED_IN = booleanPreferencesKey("is_logged_in")
private val PDA_SESSION_PROTOCOL = intPreferencesKey("pda_session_protocol")
private val SEEN_PICK_TASK_IDS = stringPreferencesKey("seen_pick_task_ids")

/**
 * Every account key must be listed here; removeAccount and the migration clear only keys in this
 * set.
 */
internal val ACCOUNT_KEYS = setOf<Preferences.Key<*>>(
    TOKEN,
    USER_ID,
    USER_NAME,
    USER_MOBILE,
    COMPANY_ID,
    COMPANY_NAME,
    IS_LOGGED_IN,
    PDA_SESSION_PROTOCOL,
    SEEN_PICK_TASK_IDS,
)

// Only sessions stored with protocol 1 by a logged-in user are accepted.
fun Preferences.session(): PdaSession? {
    if (this[PDA_SESSION_PROTOCOL] != 1) return null
    if (this[IS_LOGGED_IN] != true) return null
    // A missing token or id becomes empty or 0L, leaving acceptance to isValid.
    return PdaSession(
        token = this[TOKEN].orEmpty(),
        userId = this[USER_ID] ?: 0L,
        companyId = this[COMPANY_ID] ?: 0L,
    ).takeIf(PdaSession::isValid)
}

/**
 * Preferences outside ACCOUNT_KEYS are kept.
 */
fun MutablePreferences.removeAccount() {
    for (key in ACCOUNT_KEYS) {
        remove(key)
    }
}
