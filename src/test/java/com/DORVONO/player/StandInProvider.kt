/*
 * Provides a JUnit rule that points the app at a local ProviderServer before the activity starts,
 * and a helper that serves fixed bytes over HTTP on loopback. The rule's before() starts the
 * server, saves a provider whose base URL carries the server's port, and can also clear the
 * preferences and store a premium entitlement. Its after() stops the server and can clear the
 * preferences again. Tests read port to build URLs on the same server.
 */
package com.DORVONO.player

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import dorvono.keystore.AndroidKeyStoreProvider
import dorvono.server.ProviderServer
import java.net.InetAddress
import java.net.InetSocketAddress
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
    /**
     * A getter, so the context is looked up when before() or after() runs rather than when the
     * rule is built.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Stays 0 until before() has run.
     */
    var port = 0
        private set

    override fun before() {
        AndroidKeyStoreProvider.install()
        port = ProviderServer.start()
        runBlocking {
            // The clear runs before the save, so the provider saved next is kept.
            if (clean) context.appPreferencesStore.edit { it.clear() }
            ProviderStorage.saveProvider(context, ProviderConfig(id, "Stand-in", ProviderType.XTREAM, "http://127.0.0.1:$port$path", "demo", "demo-pass"))
            if (premium) {
                val now = System.currentTimeMillis()
                // The entitlement starts now and ends 86,400,000 ms, or 24 hours, later.
                AppPreferences.saveServerEntitlement(context, ServerEntitlementSnapshot(DvPlan.PREMIUM, 5, 0, 1, now, now + 86_400_000L, "test", entitlementRevision = 1))
            }
        }
    }

    override fun after() {
        ProviderServer.stop()
        // Clearing also drops the provider and entitlement saved in before().
        if (clean) runBlocking { context.appPreferencesStore.edit { it.clear() } }
    }
}

/** A loopback HTTP server for one test: every request gets 200 and the body that [body] gives for its path. */
internal fun serveOnLoopback(body: (path: String) -> ByteArray): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = body(exchange.requestURI.path)
            // An empty body passes length 0, which HttpServer treats as chunked encoding; closing
            // the stream ends the response either way.
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // The server is already running when it is returned, and the caller stops it.
        start()
    }
