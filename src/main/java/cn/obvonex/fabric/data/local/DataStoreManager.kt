package cn.obvonex.fabric.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import cn.obvonex.fabric.data.model.PdaSession
import cn.obvonex.fabric.data.model.User
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class DataStoreManager(private val store: DataStore<Preferences>) {
    @Inject constructor(@ApplicationContext context: Context) : this(context.dataStore)

    val isLoggedIn: Flow<Boolean> = store.data.map { session(it) != null }
    val userName: Flow<String> = store.data.map { it[userNameKey].orEmpty() }
    val companyName: Flow<String> = store.data.map { it[companyNameKey].orEmpty() }

    suspend fun currentSession(): PdaSession? = session(store.data.first())

    /** 写入/覆盖 PDA 独立账号，写入前先清除原有账号数据 */
    suspend fun savePdaLogin(user: User, mobile: String) {
        val credential = PdaSession(user.token, user.id, user.defaultCompany)
        // Checked before editing, so a failed login leaves the old account untouched.
        require(credential.isValid) { "未收到有效的 PDA 独立会话，请重新登录" }
        store.edit {
            removeAccount(it)
            it[protocol] = 1
            it[token] = user.token; it[userId] = user.id
            it[userMobile] = mobile; it[userNameKey] = user.name
            it[companyId] = user.defaultCompany; it[companyNameKey] = user.companyName
            it[loggedIn] = true
        }
    }

    suspend fun takeForLogout(): PdaSession? {
        var previous: PdaSession? = null
        // Reading and clearing in one edit keeps a concurrent login from being wiped unseen.
        store.edit { previous = session(it); removeAccount(it) }
        return previous
    }

    /** 仅当当前会话仍等于 expected 时才清除 */
    suspend fun clearIfCurrent(expected: PdaSession?): Boolean {
        var cleared = false
        // With expected null and no stored session, this still clears and returns true.
        store.edit { if (session(it) == expected) { removeAccount(it); cleared = true } }
        return cleared
    }

    /** 返回此前记录的任务 ID（会话不匹配时为 null），并追加 ids，最多保留 200 个 */
    suspend fun rememberPickTasks(expected: PdaSession?, ids: Set<Long>): Set<Long>? {
        var previous: Set<Long>? = null
        store.edit { preferences ->
            if (session(preferences) != expected) return@edit
            // An empty or missing value splits to a blank entry, which toLongOrNull drops, giving
            // an empty set.
            val existing = preferences[seenTasks].orEmpty().split(',').mapNotNull { it.toLongOrNull() }.toSet()
            previous = existing
            // Set addition keeps order, existing IDs first, so take(200) keeps the oldest; with
            // 195 stored and 10 new, only 5 new are saved.
            if (ids.isNotEmpty()) preferences[seenTasks] = (existing + ids).take(200).joinToString(",")
        }
        return previous
    }
}
