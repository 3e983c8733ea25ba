/*
 * Renders one entry of a lazy provider list, picked by index i from items, as a Compose block. It
 * reads shared MutableState holders for account info, status messages, loading flags and
 * revealed-password ids. It writes editing and revealedPasswords directly, while activation,
 * enable toggling, deletion and reordering go out through the constructor callbacks. Account
 * details are built only for XTREAM providers; STALKER and every other type get a single hint
 * line. The state holders are read during composition, so assigning them new values recomposes the
 * entry.
 */
package com.DORVONO.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// One entry of the provider manager list: actions, account details and ordering controls.
internal class ProviderManagerItemContent(
    private val items: List<ProviderConfig>,
    private val deviceProfile: DvDeviceProfile,
    private val onActivate: (ProviderConfig) -> Unit,
    private val activeProviderId: String?,
    private val onToggleEnabled: (ProviderConfig) -> Unit,
    private val onDelete: (ProviderConfig) -> Unit,
    private val editing: MutableState<ProviderConfig?>,
    private val accountInfoByProvider: MutableState<Map<String, ProviderAccountInfo>>,
    private val revealedPasswords: MutableState<Set<String>>,
    private val accountInfoMessages: MutableState<Map<String, String>>,
    private val accountInfoLoading: MutableState<Set<String>>,
    private val onMove: (ProviderConfig, Int) -> Unit,
    private val providers: List<ProviderConfig>
) {
    /**
     * The operator lets an instance be called like a composable function with a scope and an
     * index; i must be a valid index into items, or items[i] throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
                    val p = items[i]
                    Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                        // The markers come in a fixed order: an active, disabled XTREAM provider
                        // named Home yields "✓ [OFF] Home  [XTREAM]", with two spaces before the
                        // bracketed type name.
                        val label = buildString { if (p.id == activeProviderId) append("✓ "); if (!p.enabled) append("[OFF] "); append(p.name).append("  [").append(p.type.name).append("]") }
                        // The touch-first layout stacks a full-width activation button over a row
                        // where the three actions share the width equally through weight(1f).
                        // Other devices get one row with a fixed 610dp label button.
                        if (deviceProfile.isTouchFirst) {
                            // A disabled provider cannot be activated here, but its Enable button
                            // stays usable, so it can be switched back on first.
                            DORVONOCompactButton(label, Modifier.fillMaxWidth(), enabled = p.enabled) { onActivate(p) }
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                DORVONOCompactButton(if (p.enabled) "Disable" else "Enable", Modifier.weight(1f)) { onToggleEnabled(p) }
                                // Edit only stores the provider in the shared editing state;
                                // nothing else happens in this row.
                                DORVONOCompactButton("Edit", Modifier.weight(1f)) { editing.value = p }
                                DORVONOCompactButton("Delete", Modifier.weight(1f)) { onDelete(p) }
                            }
                        } else {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                DORVONOCompactButton(label, Modifier.width(610.dp), enabled = p.enabled) { onActivate(p) }
                                DORVONOCompactButton(if (p.enabled) "Disable" else "Enable") { onToggleEnabled(p) }
                                DORVONOCompactButton("Edit") { editing.value = p }
                                DORVONOCompactButton("Delete") { onDelete(p) }
                            }
                        }

                        // Only XTREAM entries get the account panel; the branch reads account info
                        // and reveal state keyed by p.id.
                        if (p.type == ProviderType.XTREAM) {
                            val account = accountInfoByProvider.value[p.id]
                            val isPasswordVisible = p.id in revealedPasswords.value
                            // The outer padding comes before background, so it sits outside the
                            // rounded panel. The trailing horizontal and vertical padding sits
                            // inside it. The 850dp width and 14dp indent apply only off touch
                            // devices.
                            val accountModifier = if (deviceProfile.isTouchFirst) {
                                Modifier.fillMaxWidth().padding(start = 0.dp, top = 4.dp, bottom = 2.dp)
                            } else {
                                Modifier.width(850.dp).padding(start = 14.dp, top = 4.dp, bottom = 2.dp)
                            }.background(DvPanel2, RoundedCornerShape(7.dp)).padding(horizontal = 12.dp, vertical = 7.dp)

                            Column(accountModifier) {
                                Text(
                                    "Username: ${p.username.ifBlank { "Not provided" }}",
                                    color = Color.White,
                                    fontSize = 12.sp
                                )
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        "Password: ${if (isPasswordVisible) p.password else "••••••••"}",
                                        color = Color.White,
                                        fontSize = 12.sp
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    DORVONOCompactButton(if (isPasswordVisible) "Hide" else "Reveal") {
                                        // A new set with the id added or removed is assigned,
                                        // rather than changed in place, so the state holder sees a
                                        // different value and the row recomposes.
                                        revealedPasswords.value = if (isPasswordVisible) {
                                            revealedPasswords.value - p.id
                                        } else {
                                            revealedPasswords.value + p.id
                                        }
                                    }
                                }
                                // Without loaded account info, a per-provider message is shown, or
                                // the default text when none is stored for this id.
                                if (account != null) {
                                    // When expiresAtMillis is null, the expiry reads "Not
                                    // provided" and the days-remaining text becomes empty, which
                                    // the check below then skips.
                                    val expirationText = account.expiresAtMillis?.let { formatProviderExpiration(it) } ?: "Not provided"
                                    val daysRemainingText = account.expiresAtMillis?.let { formatDaysRemaining(it) }.orEmpty()
                                    val statusBuilder = StringBuilder()
                                    // For status "Active", isTrial true and a known expiry, the
                                    // text becomes "Subscription: Active • Trial • Expires: <date>
                                    // • <days>". A blank status shows "Unknown", and a null
                                    // isTrial is treated like false.
                                    statusBuilder.append("Subscription: ${account.status.ifBlank { "Unknown" }}")
                                    if (account.isTrial == true) statusBuilder.append(" • Trial")
                                    statusBuilder.append(" • Expires: $expirationText")
                                    if (daysRemainingText.isNotBlank()) {
                                        statusBuilder.append(" • $daysRemainingText")
                                    }
                                    // Only a status equal to "Active", ignoring case, uses the
                                    // accent colour; "active" matches, "Expired" falls back to
                                    // muted.
                                    val statusColor = if (account.status.equals("Active", ignoreCase = true)) DvAccent else DvMuted
                                    Text(
                                        statusBuilder.toString(),
                                        color = statusColor,
                                        fontSize = 12.sp
                                    )
                                    // The line appears when at least one count is known, and a
                                    // missing count prints "?": active 1 with max null gives
                                    // "Connections: 1 of ? in use".
                                    if (account.activeConnections != null || account.maxConnections != null) {
                                        Text(
                                            "Connections: ${account.activeConnections ?: "?"} of ${account.maxConnections ?: "?"} in use",
                                            color = DvMuted,
                                            fontSize = 11.sp
                                        )
                                    }
                                } else {
                                    Text(
                                        accountInfoMessages.value[p.id] ?: "Subscription details not loaded yet.",
                                        color = DvMuted,
                                        fontSize = 11.sp
                                    )
                                }
                                // While the provider id is in the loading set, the button reads
                                // "Refreshing…" and is disabled. It is also disabled for disabled
                                // providers.
                                val isLoading = p.id in accountInfoLoading.value
                                DORVONOCompactButton(
                                    if (isLoading) "Refreshing…" else "Refresh Account Info",
                                    enabled = !isLoading && p.enabled
                                ) {
                                    // The same three state holders this panel reads are passed to
                                    // the refresh call.
                                    refreshProviderAccountInfo(p, accountInfoLoading, accountInfoMessages, accountInfoByProvider)
                                }
                            }
                        } else if (p.type == ProviderType.STALKER) {
                            // A blank MAC address is shown as "Not provided".
                            Text(
                                "MAC: ${p.macAddress.ifBlank { "Not provided" }} • Subscription expiration is not supplied by this provider type unless the portal exposes it.",
                                color = DvMuted,
                                fontSize = 11.sp,
                                modifier = Modifier.padding(start = 14.dp, top = 3.dp)
                            )
                        } else {
                            // This else covers every type other than XTREAM and STALKER, and all
                            // of them get the M3U wording.
                            Text(
                                "M3U provider • Username/password/expiration are shown only when the playlist source supplies account metadata.",
                                color = DvMuted,
                                fontSize = 11.sp,
                                modifier = Modifier.padding(start = 14.dp, top = 3.dp)
                            )
                        }
                        Row(Modifier.padding(start = 6.dp), verticalAlignment = Alignment.Top) {
                            // Up is disabled at index 0 and down once i reaches
                            // providers.lastIndex; with three providers, index 2 has only up
                            // enabled. onMove receives -1 or +1 as the step.
                            DORVONOCompactButton("↑", enabled = i > 0) { onMove(p, -1) }
                            DORVONOCompactButton("↓", enabled = i < providers.lastIndex) { onMove(p, 1) }
                            Text("Playlist order", color = DvMuted, fontSize = 11.sp, modifier = Modifier.padding(start = 8.dp, top = 9.dp))
                        }
                    }
                }
}
