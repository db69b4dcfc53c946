/*
 * Checks DataStoreManager's stored session on a new preferences file for each test, built through
 * PreferenceDataStoreFactory with LegacySessionMigration installed, so every test starts logged
 * out. savePdaLogin stores a user and phone, and currentSession then reports a PdaSession of
 * token, user id and company. A login whose token has the wrong shape throws and leaves the
 * earlier account in place. rememberPickTasks is tied to one session and keeps at most 200 ids.
 * The migration is called directly on hand-built Preferences to show which keys survive it.
 */
package cn.obvonex.fabric.data.local

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import cn.obvonex.fabric.data.model.PdaSession
import cn.obvonex.fabric.data.model.User
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stored-session rules that decide J1's first screen. */
@RunWith(RobolectricTestRunner::class)
class StoredSessionTest {
    /**
     * jpda1_ followed by 64 hex characters ("ab" repeated 32 times), the only token shape these
     * tests log in with.
     */
    private val token = "jpda1_" + "ab".repeat(32)
    /**
     * defaultCompany 3 becomes the company part of PdaSession(token, 7, 3), and the two names are
     * what userName and companyName read back.
     */
    private val user = User(id = 7, name = "王五", token = token, defaultCompany = 3, companyName = "织造公司")

    /**
     * Every call gives a new store on its own file, so no session carries over between tests.
     */
    private fun manager(): DataStoreManager {
        val dir = ApplicationProvider.getApplicationContext<android.content.Context>().filesDir
        return DataStoreManager(PreferenceDataStoreFactory.create(migrations = listOf(LegacySessionMigration)) {
            // createTempFile only reserves a unique name; deleting it right away means the store
            // begins with no file at all.
            File.createTempFile("session", ".preferences_pb", dir).also { it.delete() }
        })
    }

    @Test
    fun savedLoginIsTheCurrentSessionAndInvalidOnesAreRefused() = runBlocking {
        val store = manager()
        assertFalse(store.isLoggedIn.first())
        store.savePdaLogin(user, "13800000001")
        // The session is assembled from the saved user: the token, id 7 and defaultCompany 3.
        assertEquals(PdaSession(token, 7, 3), store.currentSession())
        assertEquals("王五", store.userName.first())
        assertEquals("织造公司", store.companyName.first())

        // The empty catch is the passing path; fail runs only when savePdaLogin returns normally.
        try {
            store.savePdaLogin(user.copy(token = "legacy-token"), "13800000002")
            fail("a token outside jpda1_ + 64 hex must be refused")
        } catch (expected: IllegalArgumentException) {
        }
        // The refused login must not overwrite or clear anything that was already stored.
        assertEquals("the old account stays", PdaSession(token, 7, 3), store.currentSession())

        // clearIfCurrent is given the session the caller believes is current; true means it
        // matched and was removed, after which both readers report no login.
        assertTrue(store.clearIfCurrent(PdaSession(token, 7, 3)))
        assertNull(store.currentSession())
        assertFalse(store.isLoggedIn.first())
    }

    @Test
    fun rememberedPickTasksKeepTheNewest200() = runBlocking {
        val store = manager()
        store.savePdaLogin(user, "13800000001")
        val session = store.currentSession()
        store.rememberPickTasks(session, (1L..200L).toSet())
        store.rememberPickTasks(session, setOf(201L))
        // An empty set adds nothing, so this call just reads back what is remembered; the result
        // is null only for a session other than the current one, hence the !!.
        val seen = store.rememberPickTasks(session, emptySet())!!
        assertEquals(200, seen.size)
        // 200 ids plus 201 make 201, so one is dropped, and it is id 1, the first one remembered.
        assertTrue("the new task is remembered, the oldest dropped", 201L in seen && 1L !in seen)
    }

    @Test
    fun migrationClearsAccountKeysOnlyWithoutAnAcceptedSession() = runBlocking {
        val theme = stringPreferencesKey("unrelated")
        val legacy = mutablePreferencesOf(
            stringPreferencesKey("token") to "old-token",
            longPreferencesKey("user_id") to 7L,
            booleanPreferencesKey("is_logged_in") to true,
            theme to "kept",
        )
        // Old account keys with a non-jpda1_ token and no pda_session_protocol key call for
        // migration.
        assertTrue(LegacySessionMigration.shouldMigrate(legacy))
        val migrated = LegacySessionMigration.migrate(legacy)
        // Token, user_id and is_logged_in are removed, and the unrelated key is the only one left.
        assertEquals(setOf(theme), migrated.asMap().keys)

        val current = mutablePreferencesOf(
            stringPreferencesKey("token") to token,
            longPreferencesKey("user_id") to 7L,
            longPreferencesKey("company_id") to 3L,
            booleanPreferencesKey("is_logged_in") to true,
            intPreferencesKey("pda_session_protocol") to 1,
        )
        // A jpda1_ token with company_id and protocol 1 is kept as is, and a store with no account
        // keys needs no migration either.
        assertFalse(LegacySessionMigration.shouldMigrate(current))
        assertFalse(LegacySessionMigration.shouldMigrate(mutablePreferencesOf(theme to "kept")))
    }

    @Test
    fun seenPickTasksKeepTheNewest200ForTheSameSessionOnly() = runBlocking {
        val store = manager()
        store.savePdaLogin(user, "13800000001")
        val session = store.currentSession()
        // The return value is the set as it stood before this call, so the very first call gives
        // an empty set.
        assertEquals(emptySet<Long>(), store.rememberPickTasks(session, (1L..200L).toSet()))
        // 150 was already remembered and only 201 and 202 are new, so 202 ids must shrink to 200.
        assertEquals((1L..200L).toSet(), store.rememberPickTasks(session, setOf(150L, 201L, 202L)))
        val kept = store.rememberPickTasks(session, emptySet())!!
        assertEquals(200, kept.size)
        assertTrue(kept.containsAll(listOf(150L, 201L, 202L)))
        // The two oldest ids, 1 and 2, are the ones that make room.
        assertFalse("the oldest make room", kept.contains(1L) || kept.contains(2L))
        // User id 8 differs from the stored session, so the call returns null and stores nothing.
        assertNull("another session sees nothing", store.rememberPickTasks(PdaSession(token, 8, 3), setOf(300L)))
    }
}
