/*
 * Holds this device's licensing state, keeps it in step with saved preferences, the licensing
 * server and two app stores, and draws the screen that shows and changes it. rememberLicensing
 * creates one LicensingState per composition and restores it from AppPreferences. It refreshes the
 * entitlement once when a session token exists, and it feeds purchase proofs from both billing
 * flows into verification collectors that write the same state. SubscriptionScreen reads that
 * state and starts pairDevice whenever the device is unlinked; its buttons refresh, unlink or
 * request a new code through helpers that receive the state's fields. Status is one string rebuilt
 * at each step, so the last writer wins.
 */
package com.DORVONO.player

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Pause between two pairing status polls while a code waits to be linked. */
private const val PAIRING_POLL_MS = 5_000L

/** The licensing state the root owns: the device session, its entitlement and the pairing in progress. */
internal class LicensingState {
    /**
     * A non-blank value means linked to SubscriptionScreen; null skips the start-up refresh and
     * lets pairing start.
     */
    val deviceSessionToken = mutableStateOf<String?>(null)
    val accountLabel = mutableStateOf<String?>(null)
    /**
     * One readable line built from pieces joined by " • ", such as "Linked • Home • plan"; many
     * writers overwrite it.
     */
    val status = mutableStateOf("Not linked")
    /**
     * Last verified server snapshot, kept even after it lapses; entitlement() uses it only while
     * validUntilMillis is later than the clock, so a snapshot valid until 1_000 read at 1_500
     * falls back to PremiumAccess.current.
     */
    val serverEntitlement = mutableStateOf<ServerEntitlementSnapshot?>(null)
    /**
     * Set while a registered pairing code is being polled; pairDevice clears it once the code is
     * linked.
     */
    val pairingSession = mutableStateOf<DevicePairingSession?>(null)
    /**
     * Passed with the pairing session to registeredPairingCode, which decides which code the
     * screen shows.
     */
    val registeredCode = mutableStateOf<String?>(null)
    /**
     * Installation id plus pairing code and its expiry; loaded or created at start and handed to
     * the pairing and refresh helpers.
     */
    val deviceActivation = mutableStateOf<DeviceActivationIdentity?>(null)

    /** A verified server entitlement that is still valid decides; without one, PremiumAccess does. */
    fun entitlement(context: Context): PremiumEntitlement =
        serverEntitlement.value?.takeIf { it.validUntilMillis > DORVONOClock.nowMillis() }?.toPremiumEntitlement()
            ?: PremiumAccess.current(context)
}

/**
 * The root's licensing: loads the saved session and entitlement at start (refreshing the entitlement
 * when the device is linked), collects both stores' purchase proofs for verification, and hands the
 * server's billing account id to Google Play.
 */
@Composable
internal fun rememberLicensing(context: Context): LicensingState {
    // Remembered once, so the three effects keyed on it run a single time for this composition and
    // are cancelled when it leaves.
    val licensing = remember { LicensingState() }
    LaunchedEffect(licensing) {
        // Saved values are restored before any network call, so the screen has a status and an
        // entitlement even offline.
        licensing.serverEntitlement.value = AppPreferences.loadServerEntitlement(context)
        licensing.accountLabel.value = AppPreferences.loadLicensingAccountLabel(context)
        val token = AppPreferences.loadLicensingDeviceSessionToken(context)
        licensing.deviceSessionToken.value = token
        licensing.deviceActivation.value = AppPreferences.getOrCreateDeviceActivation(context)
        // A label "Home" gives "Linked • Home"; no label gives plain "Linked".
        val label = licensing.accountLabel.value?.let { " • $it" }.orEmpty()
        licensing.status.value = if (token == null) "Not linked" else "Linked$label"
        val baseUrl = DvLicensingContract.runtimeBaseUrl(PremiumAccess.isDebuggable(context))
        // Without a token there is nothing to refresh, and a blank base URL means no server is
        // configured; both cases keep the saved values.
        if (token == null || baseUrl.isBlank()) return@LaunchedEffect
        // A failed start-up refresh keeps the saved entitlement; only the exception type is logged.
        try {
            // The request runs on IO; the snapshot is saved before it is published, so a restart
            // sees the same entitlement.
            val snapshot = withContext(Dispatchers.IO) { LicenseEntitlementRefresh(baseUrl, token).invoke() }
            AppPreferences.saveServerEntitlement(context, snapshot)
            licensing.serverEntitlement.value = snapshot
            licensing.status.value = "Linked$label • ${snapshot.plan.name}"
        } catch (error: Exception) {
            Log.i("DORVONO_TEST", "LICENSING_BACKEND state=startup_refresh_failed type=${error.javaClass.simpleName}")
        }
    }
    LaunchedEffect(licensing) {
        // Collects for as long as the composition lives; each proof goes to a collector that
        // writes the token, entitlement and status fields it was given.
        GoogleBilling.proofs.collect(
            GooglePurchaseVerificationCollector(context, licensing.deviceSessionToken, licensing.serverEntitlement, licensing.status)
        )
    }
    LaunchedEffect(licensing) {
        // Amazon proofs update the same three fields through the generic collector.
        AmazonBilling.proofs.collect(
            PurchaseVerificationCollector(context, licensing.deviceSessionToken, licensing.serverEntitlement, licensing.status)
        )
    }
    // Read during composition, so a snapshot with a different account id recomposes and relaunches
    // the effect below.
    val billingAccountId = licensing.serverEntitlement.value?.billingAccountId
    // Also runs with null when there is no snapshot or no id, handing null to GoogleBilling.
    LaunchedEffect(billingAccountId) { GoogleBilling.setBillingAccountId(billingAccountId) }
    return licensing
}

/**
 * Registers the current pairing code with the licensing server and polls until an account links it
 * or the session lapses; a link saves the device session, loads its entitlement and sends the
 * device name.
 */
private suspend fun pairDevice(context: Context, licensing: LicensingState, identity: DeviceActivationIdentity) {
    // Both checks use the same debuggable flag, so debug and release builds can target different
    // servers.
    val baseUrl = DvLicensingContract.runtimeBaseUrl(PremiumAccess.isDebuggable(context))
    // Without a configured backend, no code is registered and no polling starts.
    if (!DvLicensingContract.runtimeBackendConfigured(PremiumAccess.isDebuggable(context))) {
        licensing.status.value = "Not linked • licensing server unavailable"
        return
    }
    // The code and its expiry come from the saved activation identity, so the server registers
    // exactly the code this device holds.
    val registration = DevicePairingRegistration(
        installationId = identity.installationId,
        pairingCode = identity.activationCode,
        pairingCodeExpiresAtMillis = identity.codeExpiresAtMillis,
        appVersion = DvAppVersionInfo.label(context),
        deviceName = Build.MODEL.orEmpty()
    )
    // An API error shows its status code and any other failure reads as the server being
    // unavailable; either way the function ends, and pairing starts again only when the screen's
    // effect relaunches.
    val session = try {
        withContext(Dispatchers.IO) { PairingRegistration(baseUrl, registration).invoke() }
    } catch (e: LicensingApiException) {
        licensing.status.value = "Not linked • pairing registration failed (${e.statusCode})"
        return
    } catch (_: Exception) {
        licensing.status.value = "Not linked • licensing server unavailable"
        return
    }
    // Published only after registration succeeds, so the session and registered code describe a
    // code the server accepted.
    licensing.pairingSession.value = session
    licensing.registeredCode.value = identity.activationCode
    licensing.status.value = "Not linked • waiting for this code to be linked"
    // Polling is bounded by the server session's expiry, not the identity's code expiry; an expiry
    // 60 s after registration allows about twelve 5 s rounds.
    while (System.currentTimeMillis() < session.expiresAtMillis) {
        // A failed poll is retried on the next round; leaving the screen cancels the loop.
        val status = try {
            withContext(Dispatchers.IO) {
                // The wait comes before the request, so the first poll happens five seconds after
                // registration.
                delay(PAIRING_POLL_MS)
                PairingStatusPoll(baseUrl, session).invoke()
            }
        } catch (e: CancellationException) {
            // Rethrown so that leaving the screen or a relaunched effect stops the loop instead of
            // counting as a failed poll.
            throw e
        } catch (_: Exception) {
            null
        }
        // A failed poll (null status) and a code not yet linked (null token) both move on to the
        // next round.
        val token = status?.deviceSessionToken ?: continue
        // The session is saved before any state changes, so the link is stored even if the later
        // steps fail.
        AppPreferences.saveLicensingDeviceSession(context, token, status.accountLabel.orEmpty())
        licensing.deviceSessionToken.value = token
        licensing.accountLabel.value = status.accountLabel
        // Setting the token and clearing the session together turn the screen to its linked
        // layout.
        licensing.pairingSession.value = null
        val label = status.accountLabel?.let { " • $it" }.orEmpty()
        licensing.status.value = "Linked$label"
        try {
            // If this load fails the device stays linked, and the status says the subscription
            // could not be refreshed yet.
            val snapshot = withContext(Dispatchers.IO) { LicenseEntitlementLoader(baseUrl, token).invoke() }
            AppPreferences.saveServerEntitlement(context, snapshot)
            licensing.serverEntitlement.value = snapshot
            licensing.status.value = "Linked$label • ${snapshot.plan.name}"
        } catch (_: Exception) {
            licensing.status.value = "Linked$label • subscription refresh temporarily unavailable"
        }
        // Sends Build.MODEL as this device's name now that a session token exists.
        withContext(Dispatchers.IO) { DeviceProfileUpdate(baseUrl, token, Build.MODEL.orEmpty()).invoke() }
        return
    }
    // Reached only when the session's expiry passes without a link; the pairing session value is
    // left as it was.
    licensing.status.value = "Not linked • pairing code expired • get a new code"
}

/** SUBSCRIPTION: plans, this device's link to a DORVONO account, and the purchase buttons of its store. */
@Composable
internal fun SubscriptionScreen(licensing: LicensingState) {
    val context = LocalContext.current
    // Null when the context is not an Activity; the Google purchase and manage buttons then do
    // nothing.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    // Detected once per context; the result picks which block of purchase buttons appears.
    val store = remember(context) { detectDvStorePlatform(context) }
    val google by GoogleBilling.state.collectAsState()
    val amazon by AmazonBilling.state.collectAsState()
    // Result of the last web account action, shown only in the sideload branch.
    val webMessage = remember { mutableStateOf<String?>(null) }
    val identity = licensing.deviceActivation.value
    // A blank token counts as unlinked, the same as null.
    val linked = !licensing.deviceSessionToken.value.isNullOrBlank()
    val entitlement = licensing.entitlement(context)
    val snapshot = licensing.serverEntitlement.value

    // Restarts when linked flips or the activation code changes; each restart cancels the running
    // pairDevice, so a new code replaces the old poll loop.
    LaunchedEffect(linked, identity?.activationCode) {
        if (!linked && identity != null) pairDevice(context, licensing, identity)
    }
    // Combines the backend flag, link state, saved code, session and current time; a null result
    // hides the pairing code line.
    val code = registeredPairingCode(
        backendConfigured = DvLicensingContract.backendConfigured,
        deviceLinked = linked,
        identity = identity,
        registeredCode = licensing.registeredCode.value,
        session = licensing.pairingSession.value,
        nowMillis = System.currentTimeMillis()
    )
    // openAccount reports whether the account page could be opened; on failure the message carries
    // that action's account URL.
    val openWeb: (DirectWebBilling.Action) -> Unit = { action ->
        webMessage.value = if (DirectWebBilling.openAccount(context, action)) "Opening your DORVONO account…"
        else "Could not open ${DirectWebBilling.accountUrl(context, action)}"
    }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 24.dp)) {
        item { Text("Premium", color = Color.White, fontSize = 28.sp) }
        item { Text(entitlement.planLabel, color = Color.White, fontSize = 19.sp) }
        item { Text(licensing.status.value, color = DvMuted, fontSize = 15.sp) }
        // Device counts exist only in a server snapshot, so this line is skipped without one, even
        // when PremiumAccess grants an entitlement.
        if (snapshot != null) {
            item { Text("Devices: ${snapshot.activeDevices} of ${snapshot.maxDevices}", color = DvMuted, fontSize = 15.sp) }
        }
        item(content = premiumNote)
        // List prices come from DvCommercialPlans whichever store is in use.
        item {
            Text(
                "Premium ${DvCommercialPlans.PREMIUM_MONTHLY_DISPLAY_PRICE} or ${DvCommercialPlans.PREMIUM_ANNUAL_DISPLAY_PRICE} • " +
                    "${DvCommercialPlans.PREMIUM_INCLUDED_DEVICES} devices • ${DvCommercialPlans.TRIAL_HOURS}-hour trial • " +
                    "${DvCommercialPlans.EXTRA_DEVICE_PACK_SIZE} more devices ${DvCommercialPlans.EXTRA_5_DEVICES_DISPLAY_PRICE}",
                Modifier.padding(vertical = 8.dp), color = Color.White, fontSize = 15.sp
            )
        }
        if (code != null) {
            item { Text("Pairing code: $code", color = DvAccentBright, fontSize = 24.sp) }
        }
        if (identity != null) {
            // Only the installation id's suffix is shown.
            item { Text("Support ID: ${identity.getInstallationSuffix()}", color = DvMuted, fontSize = 13.sp) }
        }
        item {
            // Launched in the screen's scope, so the refresh is cancelled if the screen leaves
            // composition.
            DORVONOButton("Refresh subscription") {
                scope.launch {
                    refreshLicensingSubscription(
                        context, licensing.deviceSessionToken, licensing.status, licensing.accountLabel, licensing.serverEntitlement
                    )
                }
            }
        }
        if (linked) {
            item {
                // Offered only to a linked device; besides the session fields, unlinking also
                // receives the pairing session and the activation identity.
                DORVONOButton("Unlink this device") {
                    scope.launch {
                        unlinkLicensing(
                            context, licensing.deviceSessionToken, licensing.status, licensing.accountLabel,
                            licensing.serverEntitlement, licensing.pairingSession, licensing.deviceActivation
                        )
                    }
                }
            }
        } else {
            item {
                // If refreshDeviceActivation stores an identity with a new code, the changed
                // activation code relaunches the pairing effect above.
                DORVONOButton("New pairing code") {
                    scope.launch { refreshDeviceActivation(context, licensing.pairingSession, licensing.status, licensing.deviceActivation) }
                }
            }
        }
        when (store) {
            DvStorePlatform.GOOGLE_PLAY -> {
                item { Text(google.status, color = DvMuted, fontSize = 15.sp) }
                // Store prices stay null until the store has loaded them; the catalog display
                // price is shown until then.
                item { DORVONOButton("Monthly ${google.monthlyPrice ?: DvCommercialPlans.PREMIUM_MONTHLY_DISPLAY_PRICE}") { activity?.let { GoogleBilling.purchaseMonthly(it) } } }
                item { DORVONOButton("Annual ${google.annualPrice ?: DvCommercialPlans.PREMIUM_ANNUAL_DISPLAY_PRICE}") { activity?.let { GoogleBilling.purchaseAnnual(it) } } }
                item { DORVONOButton("Device pack ${google.devicePackPrice ?: DvCommercialPlans.EXTRA_5_DEVICES_DISPLAY_PRICE}") { activity?.let { GoogleBilling.purchaseDevicePack(it) } } }
                item { DORVONOButton("Restore purchases") { GoogleBilling.restore() } }
                item { DORVONOButton("Manage Premium") { activity?.let { GoogleBilling.managePremium(it) } } }
                // Shown only while the store reports the device pack as owned.
                if (google.devicePackOwned) item { DORVONOButton("Manage device pack") { activity?.let { GoogleBilling.manageDevicePack(it) } } }
            }
            DvStorePlatform.AMAZON_APPSTORE -> {
                item { Text(amazon.status, color = DvMuted, fontSize = 15.sp) }
                item { DORVONOButton("Monthly ${amazon.monthlyPrice ?: DvCommercialPlans.PREMIUM_MONTHLY_DISPLAY_PRICE}") { AmazonBilling.purchaseMonthly() } }
                item { DORVONOButton("Annual ${amazon.annualPrice ?: DvCommercialPlans.PREMIUM_ANNUAL_DISPLAY_PRICE}") { AmazonBilling.purchaseAnnual() } }
                item { DORVONOButton("Device pack ${amazon.devicePackPrice ?: DvCommercialPlans.EXTRA_5_DEVICES_DISPLAY_PRICE}") { AmazonBilling.purchaseDevicePack() } }
                item { DORVONOButton("Restore purchases") { AmazonBilling.restore() } }
            }
            DvStorePlatform.SIDELOAD_OR_OTHER -> {
                // The message appears above the buttons once a web action has run.
                webMessage.value?.let { message -> item { Text(message, color = DvMuted, fontSize = 15.sp) } }
                item { DORVONOButton("Monthly ${DvCommercialPlans.PREMIUM_MONTHLY_DISPLAY_PRICE}") { openWeb(DirectWebBilling.Action.PREMIUM_MONTHLY) } }
                item { DORVONOButton("Annual ${DvCommercialPlans.PREMIUM_ANNUAL_DISPLAY_PRICE}") { openWeb(DirectWebBilling.Action.PREMIUM_ANNUAL) } }
                item { DORVONOButton("Device pack ${DvCommercialPlans.EXTRA_5_DEVICES_DISPLAY_PRICE}") { openWeb(DirectWebBilling.Action.DEVICE_PACK) } }
                item { DORVONOButton("Manage account") { openWeb(DirectWebBilling.Action.MANAGE) } }
            }
        }
        item { Text(DvAppVersionInfo.label(context), Modifier.padding(top = 14.dp), color = DvMuted, fontSize = 13.sp) }
    }
}
