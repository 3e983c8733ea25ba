// Stand-in for the DORVONO licensing server (DvLicensingContract / DvLicensingApi), which can't be had
// here. It answers the requests DvLicensingApi sends, on the host and port of
// DvLicensingContract.API_BASE_URL, and always refuses: a pairing code registers, but no account ever
// links it, so it issues no device session token; every request that needs one (entitlement, billing
// claim, device profile, unlink) is answered 401, and no entitlement is ever granted.
//
// The app's URL stays as written; the run points its host name at 127.0.0.1 (`-Djdk.net.hosts.file`)
// and names the TLS key (`-Djavax.net.ssl.keyStore`, a self-signed certificate that keytool makes at
// build time), which the run also trusts (`-Djavax.net.ssl.trustStore`). See pom.xml (surefire).
// The start and the tests call start().
package dorvono.licensing

import com.DORVONO.player.DvLicensingContract
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object LicensingStandIn {
    /** A registered pairing: its code and when it lapses. Nothing ever links it. */
    private class Pairing(val installationId: String, val expiresAtMillis: Long)

    private val pairings = ConcurrentHashMap<String, Pairing>()
    private var server: HttpsServer? = null

    /** Listens on 127.0.0.1 at the port of the app's licensing URL; later calls do nothing. */
    @Synchronized
    fun start() {
        if (server != null) return
        val url = URL(DvLicensingContract.API_BASE_URL)
        val port = if (url.port > 0) url.port else url.defaultPort
        val address = InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port)
        server = try {
            HttpsServer.create(address, 16)
        } catch (_: java.net.BindException) {
            // Each Robolectric sandbox loads this object anew; the stand-in an earlier one started in this
            // run already listens there.
            return
        }.apply {
            httpsConfigurator = HttpsConfigurator(tlsContext())
            executor = Executors.newCachedThreadPool { r -> Thread(r, "licensing-stand-in").apply { isDaemon = true } }
            createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
            start()
        }
    }

    private fun tlsContext(): SSLContext {
        val path = System.getProperty("javax.net.ssl.keyStore")
            ?: error("The run names no javax.net.ssl.keyStore for the licensing stand-in")
        val password = System.getProperty("javax.net.ssl.keyStorePassword").orEmpty().toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(managers, null, null) }
    }

    private fun answer(exchange: HttpExchange) {
        val route = exchange.requestMethod + " " + exchange.requestURI.path
        val bearer = exchange.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }
        when (route) {
            "POST " + DvLicensingContract.PAIRING_REGISTER_PATH -> register(exchange)
            "GET " + DvLicensingContract.PAIRING_STATUS_PATH -> status(exchange, bearer)
            // These need a device session token, which this server never issues.
            "GET " + DvLicensingContract.ENTITLEMENT_PATH,
            "POST " + DvLicensingContract.DEVICE_BILLING_CLAIM_PATH,
            "PUT /v1/device/profile",
            "DELETE " + DvLicensingContract.DEVICE_UNLINK_PATH ->
                reply(exchange, 401, JSONObject().put("detail", "Device is not linked"))
            else -> reply(exchange, 404, JSONObject().put("detail", "Not found"))
        }
    }

    private fun register(exchange: HttpExchange) {
        val body = runCatching { JSONObject(exchange.requestBody.bufferedReader().readText()) }.getOrNull()
        val installationId = body?.optString("installation_id").orEmpty()
        val code = body?.optString("pairing_code").orEmpty()
        val expiresAt = body?.optLong("pairing_code_expires_at_ms", 0L) ?: 0L
        val problem = when {
            body == null -> "Request body must be a JSON object"
            body.optInt("api_version") != DvLicensingContract.API_VERSION -> "Unsupported api_version"
            installationId.isBlank() -> "installation_id is required"
            !code.matches(Regex("[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}")) -> "pairing_code is malformed"
            expiresAt <= System.currentTimeMillis() -> "pairing_code has expired"
            else -> null
        }
        if (problem != null) return reply(exchange, 422, JSONObject().put("detail", problem))
        // A new code from the same installation replaces its earlier registration.
        pairings.entries.removeIf { it.value.installationId == installationId }
        val sessionId = UUID.randomUUID().toString()
        val pollingToken = UUID.randomUUID().toString()
        pairings[pollingToken] = Pairing(installationId, expiresAt)
        reply(
            exchange, 200,
            JSONObject().put("pairing_session_id", sessionId).put("polling_token", pollingToken).put("expires_at_ms", expiresAt)
        )
    }

    private fun status(exchange: HttpExchange, pollingToken: String?) {
        val pairing = pollingToken?.let { pairings[it] }
        if (pairing == null || pairing.expiresAtMillis <= System.currentTimeMillis()) {
            return reply(exchange, 401, JSONObject().put("detail", "Unknown or expired pairing session"))
        }
        // No account ever claims a code here, so every pairing stays pending.
        reply(exchange, 200, JSONObject().put("state", "pending").put("device_session_token", JSONObject.NULL).put("account_label", JSONObject.NULL))
    }

    private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
