package com.DORVONO.player

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import dorvono.keystore.AndroidKeyStoreProvider
import dorvono.server.ProviderServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Before the activity starts: the stand-in server runs (on [port]) and the app has it as its provider (an Xtream
 * account). With [clean], the preferences (recents, last channel, edits), which outlive a test in its JVM, start
 * and end empty. With [premium], the rule also stores a verified entitlement, as the licence server would after a
 * purchase: Premium is locked in every run, and tests of its features begin behind the check through this setup.
 */
internal class StandInProvider(
    private val id: String = "p1",
    private val path: String = "",
    private val premium: Boolean = false,
    private val clean: Boolean = false,
) : ExternalResource() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    var port = 0
        private set

    override fun before() {
        AndroidKeyStoreProvider.install()
        port = ProviderServer.start()
        runBlocking {
            if (clean) context.appPreferencesStore.edit { it.clear() }
            ProviderStorage.saveProvider(context, ProviderConfig(id, "Stand-in", ProviderType.XTREAM, "http://127.0.0.1:$port$path", "demo", "demo-pass"))
            if (premium) {
                val now = System.currentTimeMillis()
                AppPreferences.saveServerEntitlement(context, ServerEntitlementSnapshot(DvPlan.PREMIUM, 5, 0, 1, now, now + 86_400_000L, "test", entitlementRevision = 1))
            }
        }
    }

    override fun after() {
        ProviderServer.stop()
        if (clean) runBlocking { context.appPreferencesStore.edit { it.clear() } }
    }
}
