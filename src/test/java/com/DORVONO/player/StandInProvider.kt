package com.DORVONO.player

import androidx.test.core.app.ApplicationProvider
import dorvono.keystore.AndroidKeyStoreProvider
import dorvono.server.ProviderServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/** Before the activity starts: the stand-in server runs and the app has it as its provider (an Xtream account). */
internal class StandInProvider(private val id: String = "p1", private val path: String = "") : ExternalResource() {
    override fun before() {
        AndroidKeyStoreProvider.install()
        val port = ProviderServer.start()
        runBlocking {
            ProviderStorage.saveProvider(
                ApplicationProvider.getApplicationContext(),
                ProviderConfig(id, "Stand-in", ProviderType.XTREAM, "http://127.0.0.1:$port$path", "demo", "demo-pass")
            )
        }
    }

    override fun after() = ProviderServer.stop()
}
