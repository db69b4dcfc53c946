/*
 * Persists one PDA login session in a preferences DataStore and exposes it as flows and suspend
 * calls. Reads go through Preferences.session(), which accepts stored data only when the protocol
 * marker and login flag match and the rebuilt PdaSession is valid. Every path that clears an
 * account uses removeAccount over ACCOUNT_KEYS. DataStoreManager does its writes inside
 * store.edit, so reading the current session and then clearing or updating it happen in one atomic
 * edit, and clearIfCurrent and rememberPickTasks act only while the stored session still equals
 * the caller's expected one.
 */
package cn.obvonex.fabric.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import cn.obvonex.fabric.data.model.PDA_PROTOCOL
import cn.obvonex.fabric.data.model.PdaSession
import cn.obvonex.fabric.data.model.User
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * produceMigrations supplies LegacySessionMigration, which DataStore applies before the data is
 * first read.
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
 * Holds every key a login writes, including the seen pick-task list, so removing this set wipes
 * the account and its task history together; a new account key must be added here or it survives
 * logout.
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

// Only sessions stored under PDA_PROTOCOL by a logged-in user are accepted.
fun Preferences.session(): PdaSession? {
    if (this[PDA_SESSION_PROTOCOL] != PDA_PROTOCOL) return null
    if (this[IS_LOGGED_IN] != true) return null
    // A missing token or id falls back to an empty string or 0L, and isValid then decides whether
    // that session is rejected.
    return PdaSession(
        token = this[TOKEN].orEmpty(),
        userId = this[USER_ID] ?: 0L,
        companyId = this[COMPANY_ID] ?: 0L,
    ).takeIf(PdaSession::isValid)
}

fun MutablePreferences.removeAccount() {
    for (key in ACCOUNT_KEYS) {
        remove(key)
    }
}

@Singleton
class DataStoreManager(private val store: DataStore<Preferences>) {
    /**
     * Hilt builds the manager from the application context's DataStore, while the primary
     * constructor accepts any other store.
     */
    @Inject constructor(@ApplicationContext context: Context) : this(context.dataStore)

    /**
     * Login state comes from session() rather than IS_LOGGED_IN alone, so a wrong protocol or an
     * invalid session reads as logged out.
     */
    val isLoggedIn: Flow<Boolean> = store.data.map { it.session() != null }
    val userName: Flow<String> = store.data.map { it[USER_NAME].orEmpty() }
    val companyName: Flow<String> = store.data.map { it[COMPANY_NAME].orEmpty() }

    suspend fun currentSession(): PdaSession? = store.data.first().session()

    /** 写入/覆盖 PDA 独立账号，写入前先清除原有账号数据 */
    suspend fun savePdaLogin(user: User, mobile: String) {
        // Validation runs before the edit, so an invalid login throws IllegalArgumentException and
        // leaves the stored data untouched.
        val credential = PdaSession(user.token, user.id, user.defaultCompany)
        require(credential.isValid) { "未收到有效的 PDA 独立会话，请重新登录" }
        store.edit {
            // Clearing first keeps keys from the previous account, such as seen task IDs, from
            // carrying over to the new one.
            it.removeAccount()
            it[PDA_SESSION_PROTOCOL] = PDA_PROTOCOL
            it[TOKEN] = user.token; it[USER_ID] = user.id
            it[USER_MOBILE] = mobile; it[USER_NAME] = user.name
            it[COMPANY_ID] = user.defaultCompany; it[COMPANY_NAME] = user.companyName
            it[IS_LOGGED_IN] = true
        }
    }

    suspend fun takeForLogout(): PdaSession? {
        var previous: PdaSession? = null
        // Reading and removing happen in one edit, so the returned session is exactly the one that
        // was wiped.
        store.edit { previous = it.session(); it.removeAccount() }
        return previous
    }

    /** 仅当当前会话仍等于 expected 时才清除 */
    suspend fun clearIfCurrent(expected: PdaSession?): Boolean {
        var cleared = false
        // Sessions are compared by equality; passing null clears whenever no valid session is
        // stored, removing any leftover account keys.
        store.edit { if (it.session() == expected) { it.removeAccount(); cleared = true } }
        return cleared
    }

    /** 返回此前记录的任务 ID（会话不匹配时为 null），并追加 ids，最多保留 200 个 */
    suspend fun rememberPickTasks(expected: PdaSession?, ids: Set<Long>): Set<Long>? {
        var previous: Set<Long>? = null
        store.edit { preferences ->
            if (preferences.session() != expected) return@edit
            // Entries that fail toLongOrNull are dropped. For example, stored "5,7" with ids {7,9}
            // gives existing {5,7}, and the write becomes "5,7,9".
            val existing = preferences[SEEN_PICK_TASK_IDS].orEmpty().split(',').mapNotNull { it.toLongOrNull() }.toSet()
            previous = existing
            // This poll's IDs go last, so takeLast(200) keeps the newest and drops the oldest.
            if (ids.isNotEmpty()) preferences[SEEN_PICK_TASK_IDS] = (existing - ids + ids).toList().takeLast(200).joinToString(",")
        }
        // Null means the session did not match, while an empty set means it matched but had no
        // recorded IDs.
        return previous
    }
}
