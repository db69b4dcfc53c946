/*
 * DataStore migration that runs removeAccount on stored preferences; DataStore applies it before
 * serving the first read.
 */
package cn.obvonex.fabric.data.local

import androidx.datastore.core.DataMigration
import androidx.datastore.preferences.core.Preferences

object LegacySessionMigration : DataMigration<Preferences> {
    /**
     * Only when some ACCOUNT_KEYS entry exists without a session.
     */
    override suspend fun shouldMigrate(currentData: Preferences): Boolean =
        currentData.session() == null && currentData.asMap().keys.any { it in ACCOUNT_KEYS }

    override suspend fun migrate(currentData: Preferences): Preferences =
        currentData.toMutablePreferences().apply { removeAccount() }.toPreferences()

    override suspend fun cleanUp() = Unit
}
