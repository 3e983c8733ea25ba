package com.DORVONO.player

import androidx.test.core.app.ApplicationProvider
import dorvono.keystore.AndroidKeyStoreProvider
import dorvono.server.ProviderServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Before the activity starts: the stand-in server runs and the app has it as its provider (an Xtream account).
 * With [premium], the rule also stores a verified entitlement, as the licence server would after a purchase:
 * Premium is locked in every run, and tests of its features begin behind the check through this setup.
 */
internal class StandInProvider(private val id: String = "p1", private val path: String = "", private val premium: Boolean = false) : ExternalResource() {
    override fun before() {
        AndroidKeyStoreProvider.install()
        val port = ProviderServer.start()
        runBlocking {
            ProviderStorage.saveProvider(
                ApplicationProvider.getApplicationContext(),
                ProviderConfig(id, "Stand-in", ProviderType.XTREAM, "http://127.0.0.1:$port$path", "demo", "demo-pass")
            )
            if (premium) {
                val now = System.currentTimeMillis()
                AppPreferences.saveServerEntitlement(
                    ApplicationProvider.getApplicationContext(),
                    ServerEntitlementSnapshot(DvPlan.PREMIUM, 5, 0, 1, now, now + 86_400_000L, "test", entitlementRevision = 1)
                )
            }
        }
    }

    override fun after() = ProviderServer.stop()
}
