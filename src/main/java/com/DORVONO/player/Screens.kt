/*
 * Builds the app's root UI. DvstreamHome keeps the current AppScreen and the state the screens
 * share: user, providers, licensing, live TV and guide. It loads the stored user state and
 * providers once, plugs the guide's programme lookups into the live-TV object, then shows the
 * screen that matches AppScreen. Back returns to HOME from any other screen, and a long Back goes
 * home through goHome unless a live channel plays full screen. In picture-in-picture only the
 * player is drawn. The Premium channel-management overlay sits above every screen while a target
 * is set. HomeScreen draws the launch tiles as a grid on touch devices and a focusable row on TV,
 * and both call the same onNavigate.
 */
package com.DORVONO.player

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The whole app: MainActivity's only content. It owns the current screen and the state the screens share. */
@Composable
fun DvstreamHome() {
    val context = LocalContext.current
    val activity = context as? MainActivity
    val profile = rememberDvDeviceProfile()
    // rememberSaveable keeps the open screen across configuration changes and saved-state
    // restores; the other states here use plain remember and start again from their initial
    // values.
    val screen = rememberSaveable { mutableStateOf(AppScreen.HOME) }
    // Non-null while a live channel plays full screen. goHome clears it, ParentalUnlockScreen
    // receives it, and it decides whether the long-Back action is installed and what
    // BackgroundPlaybackEffect is told.
    val liveViewingChannel = remember { mutableStateOf<TvChannel?>(null) }
    val user = remember { UserState() }
    val licensing = rememberLicensing(context)
    // Read from the licensing entitlement on every recomposition. It gates the Favorites,
    // Recordings and Premium tiles and the channel-management overlay.
    val isPremium = licensing.entitlement(context).isPremium
    val onNavigate: (AppScreen) -> Unit = { screen.value = it }
    // Both start empty. rememberLiveTv, the guide and the screens first see an empty provider list
    // and an empty active id, then recompose once the LaunchedEffect below has loaded them.
    val providers = remember { mutableStateOf<List<ProviderConfig>>(emptyList()) }
    val activeProviderId = remember { mutableStateOf("") }
    // Runs once while this composable stays composed: the user state first, then the provider
    // list, then the active provider id.
    LaunchedEffect(Unit) {
        loadUserState(context, user)
        providers.value = ProviderStorage.loadProviders(context)
        activeProviderId.value = ProviderStorage.getActiveProviderId(context)
    }
    val live = rememberLiveTv(context, profile, user, providers.value, activeProviderId.value, screen, liveViewingChannel)
    val scope = rememberCoroutineScope()
    val managementActions = remember(user) { userManagementActions(context, scope, user) }
    // derivedStateOf makes the guide see a change only when playback switches between null and
    // non-null, not on every new playback value. The surrounding remember keeps the same State
    // object across recompositions.
    val epg = rememberGuideEpg(context, providers.value, remember { derivedStateOf { live.playback.value != null } })
    val epgAssignments = user.epgAssignments.value
    val channelByKey = live.catalog.channelByKey
    // A channel with an EPG assignment takes its programmes from the assigned channel. If there is
    // no assignment, or the assigned key is not in the catalog, the channel is its own source.
    // Example: channel A assigned key "B" resolves to channelByKey["B"].
    epg.epgSourceOf = { channel -> epgAssignments[channel.key]?.let { channelByKey[it] } ?: channel }
    // Reassigned on every recomposition, so the live object always calls the guide's current
    // lookup and request functions.
    live.programsFor = epg.programsFor
    live.requestEpg = epg.requestEpg

    // Disabled on HOME, so Back there is not consumed here.
    BackHandler(enabled = screen.value != AppScreen.HOME) { screen.value = AppScreen.HOME }
    // A full-screen live channel takes Back itself (VideoPlayerKeyHandler: holding it plays the previous channel).
    val livePlaysFullScreen = liveViewingChannel.value != null
    // Keyed on livePlaysFullScreen, so the effect is disposed and run again whenever a full-screen
    // channel starts or stops. The returned ClearBackActionDisposable runs at each of those
    // changes and when this composable leaves.
    DisposableEffect(activity, livePlaysFullScreen) {
        if (!livePlaysFullScreen) activity?.setGlobalLongBackAction { goHome(context, liveViewingChannel, screen); true }
        ClearBackActionDisposable(activity)
    }
    // Created once, and registers only the sharedLivePlayer that live holds at the first
    // composition.
    val backgroundPlayback = remember { BackgroundPlaybackCoordinator().apply { register(live.sharedLivePlayer) } }
    BackgroundPlaybackEffect(activity, backgroundPlayback, profile.isTv, user.settings.value.autoEnterPip, liveViewingChannel.value != null)
    // In picture-in-picture only the player shows.
    val inPip = activity?.isInDorvonoPip() == true

    // Two background layers: the solid DvBackground, with DvScreenGradient drawn over it.
    Box(Modifier.fillMaxSize().background(DvBackground).background(DvScreenGradient)) {
        if (!inPip) DORVONOBlueStreaks(Modifier.fillMaxSize())
        // The else branch covers HOME and any AppScreen not listed here.
        if (!inPip) when (screen.value) {
            AppScreen.LEGAL -> LegalScreen()
            AppScreen.MOVIES -> VodScreen(VodKind.MOVIE, profile, providers.value, activeProviderId.value)
            AppScreen.SERIES -> VodScreen(VodKind.SERIES, profile, providers.value, activeProviderId.value)
            AppScreen.PROVIDERS -> ProvidersScreen(profile, providers, activeProviderId)
            AppScreen.LIVE -> live.LiveScreen(isPremium)
            // A provider picked in the guide updates the shared state at once; saving it runs
            // separately in this composable's scope.
            AppScreen.GUIDE -> GuideScreen(profile, live, epg, user, providers.value, activeProviderId.value, { id ->
                activeProviderId.value = id
                scope.launch { ProviderStorage.setActiveProviderId(context, id) }
            }, isPremium, scope)
            AppScreen.MY_LIST -> MyListScreen(profile, user, live.catalog, live.onPlayChannel, scope)
            AppScreen.FAVORITES -> FavoritesScreen(live.catalog, isPremium, live.onPlay)
            AppScreen.SEARCH -> SearchScreen(profile, live.catalog, live.programsFor, live.requestEpg, live.onPlay)
            // A channel picked in Multiview switches to the LIVE screen before it starts playing.
            AppScreen.MULTIVIEW -> MultiViewScreen(live, profile, providers.value, activeProviderId.value, user.settings.value) {
                screen.value = AppScreen.LIVE
                live.onPlayChannel(it)
            }
            AppScreen.RECORDINGS -> RecordingsScreen(isPremium)
            AppScreen.SUBSCRIPTION -> SubscriptionScreen(licensing)
            AppScreen.SETTINGS -> SettingsScreen(
                user.settings, user.parentalPinSet, user.parentalUnlocked, user.hiddenChannels, user.hiddenGroups,
                user.blockedChannels, user.blockedGroups, user.channelOrder, user.categoryOrder
            )
            AppScreen.PARENTAL_UNLOCK -> ParentalUnlockScreen(user.parentalUnlocked, liveViewingChannel, screen)
            else -> HomeScreen(profile, isPremium, onNavigate)
        }
        // Composed after the screen and outside the inPip checks, so the player draws above the
        // current screen and stays visible in picture-in-picture.
        live.Player(isPremium)
        // Channel management is Premium (premiumNote); the LIVE screen and its TV menu set the target.
        val managementTarget = live.managementTarget.value
        // Without Premium a target can still be set, but the overlay is not shown.
        if (managementTarget != null && isPremium) {
            // Provider categories with the hidden ones too, so a hidden group can be shown again.
            val rawCategories = live.rawCategories.distinctBy { it.id }
            // Ordered ids come first, then every provider category. distinctBy keeps the first
            // copy, and ids the provider no longer has are dropped by mapNotNull. Example: order
            // [b, x, a] with categories [a, b, c] gives [b, a, c].
            val categories = (user.categoryOrder.value.mapNotNull { id -> rawCategories.firstOrNull { it.id == id } } + rawCategories)
                .distinctBy { it.id }
            MobileChannelManagement(
                managementTarget, categories, live.catalog.channels, user.favorites.value, user.blockedChannels.value,
                user.hiddenGroups.value, user.blockedGroups.value, user.customGroups.value, user.customGroupMembers.value,
                user.channelOrder.value, user.epgAssignments.value, managementActions,
                onClose = { live.managementTarget.value = null }
            )
        }
    }
}

/** Leaves whatever plays and returns to HOME. */
fun goHome(context: Context, liveViewingChannel: MutableState<TvChannel?>, screen: MutableState<AppScreen>) {
    // Stops whatever plays through ViewingPlayers before clearing the full-screen channel and
    // switching to HOME.
    ViewingPlayers.home(context)
    liveViewingChannel.value = null
    screen.value = AppScreen.HOME
}

/** The HOME tiles on touch devices; a locked action still opens its screen, which shows the Premium note. */
private fun mobileHomeActions(isPremium: Boolean): List<MobileHomeAction> = listOf(
    MobileHomeAction("Live TV", AppScreen.LIVE),
    MobileHomeAction("Favorites", AppScreen.FAVORITES, locked = !isPremium),
    MobileHomeAction("Search", AppScreen.SEARCH),
    MobileHomeAction("Movies", AppScreen.MOVIES),
    MobileHomeAction("Series", AppScreen.SERIES),
    MobileHomeAction("Multiview", AppScreen.MULTIVIEW),
    MobileHomeAction("Recordings", AppScreen.RECORDINGS, locked = !isPremium),
    MobileHomeAction("Providers", AppScreen.PROVIDERS),
    MobileHomeAction("Premium", AppScreen.SUBSCRIPTION, locked = !isPremium),
    MobileHomeAction("Settings", AppScreen.SETTINGS),
    MobileHomeAction("Legal", AppScreen.LEGAL),
    MobileHomeAction("Guide", AppScreen.GUIDE),
    MobileHomeAction("My List", AppScreen.MY_LIST)
)

/** The HOME tiles on TV in HomeIconType's order, each with the screen it opens. */
private val tvHomeTiles: List<Pair<HomeIconType, AppScreen>> = listOf(
    HomeIconType.GUIDE to AppScreen.GUIDE,
    HomeIconType.FAVORITE to AppScreen.FAVORITES,
    HomeIconType.SEARCH to AppScreen.SEARCH,
    HomeIconType.PROVIDERS to AppScreen.PROVIDERS,
    HomeIconType.MOVIES to AppScreen.MOVIES,
    HomeIconType.SERIES to AppScreen.SERIES,
    HomeIconType.RECORDINGS to AppScreen.RECORDINGS,
    HomeIconType.MY_LIST to AppScreen.MY_LIST,
    HomeIconType.SETTINGS to AppScreen.SETTINGS,
    HomeIconType.UNLOCK to AppScreen.PARENTAL_UNLOCK
)

/**
 * Shows the app title above the tiles: an adaptive grid when the device is touch-first, otherwise
 * a horizontal row of focusable TV tiles.
 */
@Composable
private fun HomeScreen(profile: DvDeviceProfile, isPremium: Boolean, onNavigate: (AppScreen) -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        Text("DORVONO", color = Color.White, fontSize = 30.sp)
        Spacer(Modifier.height(16.dp))
        if (profile.isTouchFirst) {
            // The tile list is rebuilt only when isPremium changes, and the item content only when
            // the list or onNavigate changes.
            val items = remember(isPremium) { mobileHomeActions(isPremium) }
            val content = remember(items, onNavigate) { HomeItemContent(items, onNavigate) }
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                contentPadding = PaddingValues(bottom = 24.dp)
            ) {
                // Each item's key comes from its destination's name. Every AppScreen appears once
                // in mobileHomeActions, so keys do not collide. Every tile spans one column.
                items(
                    count = items.size,
                    key = HomeItemKeyFunction({ it.destination.name }, items),
                    span = HomeItemSpanFunction({ _, _ -> GridItemSpan(1) }, items),
                    contentType = HomeItemContentTypeFunction(HomeItemNullKey, items)
                ) { index -> content(this, index) }
            }
        } else {
            // TV order: LIVE TV, MULTIVIEW, the tvHomeTiles entries, PREMIUM, then LEGAL.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                item { TvHomeTile("LIVE TV", onClick = { onNavigate(AppScreen.LIVE) }) }
                item { TvHomeTile("MULTIVIEW", onClick = { onNavigate(AppScreen.MULTIVIEW) }) }
                items(tvHomeTiles) { (icon, destination) ->
                    TvHomeTile(icon.name.replace('_', ' '), onClick = { onNavigate(destination) })
                }
                item {
                    TvHomeTile(
                        if (isPremium) "PREMIUM" else "PREMIUM  🔒",
                        modifier = Modifier.onPreviewKeyEvent(PremiumHomeKeyAction(true) { onNavigate(AppScreen.SUBSCRIPTION) }),
                        onClick = { onNavigate(AppScreen.SUBSCRIPTION) }
                    )
                }
                item { TvHomeTile("LEGAL", onClick = { onNavigate(AppScreen.LEGAL) }) }
            }
        }
    }
}

/** A HOME tile on touch devices: a solid placeholder icon over its title. */
@Composable
internal fun MobileHomeTile(title: String, enabled: Boolean, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .height(110.dp)
            .background(if (enabled) DvPanel2 else DvPanel, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Canvas(Modifier.size(28.dp)) { drawCircle(if (enabled) DvAccent else DvMuted) }
        Text(title, color = if (enabled) Color.White else DvMuted, fontSize = 17.sp)
    }
}

/** A focusable HOME tile on TV: the focused one is filled and outlined. */
@Composable
private fun TvHomeTile(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // One interaction source is shared by clickable and focusable, so focus changes drive the fill
    // and border. With indication set to null, those colours are the only focus cue.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Column(
        modifier
            .size(150.dp, 120.dp)
            .background(if (focused) DvFocusFill else DvPanel, RoundedCornerShape(14.dp))
            .border(2.dp, if (focused) DvAccentBright else DvBorder, RoundedCornerShape(14.dp))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .focusable(interactionSource = interaction)
            .padding(14.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Canvas(Modifier.size(40.dp)) { drawCircle(if (focused) DvAccentBright else DvAccent) }
        Text(label, color = Color.White, fontSize = 15.sp)
    }
}

/**
 * Shows the "Legal" heading, then the four disclaimer paragraphs and the launch note, each as its
 * own list item.
 */
@Composable
private fun LegalScreen() {
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 24.dp)) {
        item { Text("Legal", color = Color.White, fontSize = 28.sp) }
        item(content = disclaimerPara1)
        item(content = disclaimerPara2)
        item(content = disclaimerPara3)
        item(content = disclaimerPara4)
        item(content = launchNote)
    }
}
