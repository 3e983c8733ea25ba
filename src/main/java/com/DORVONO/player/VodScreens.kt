package com.DORVONO.player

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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * MOVIES or SERIES: the catalog of the Xtream providers in scope, a category rail, the search field,
 * the poster grid and the focused title's details. A movie plays in the single player; a series opens
 * its episodes.
 */
@Composable
fun VodScreen(kind: VodKind, profile: DvDeviceProfile, providers: List<ProviderConfig>, activeProviderId: String) {
    val vodProviders = remember(providers, activeProviderId) {
        catalogProvidersForScope(activeProviderId, providers).filter { it.enabled && it.type == ProviderType.XTREAM }
    }
    val categories = remember { mutableStateOf<List<VodCategory>>(emptyList()) }
    val items = remember { mutableStateOf<List<VodItem>>(emptyList()) }
    val status = remember { mutableStateOf("Loading…") }
    val categoryId = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    val focusedItem = remember { mutableStateOf<VodItem?>(null) }
    val focusedDetails = remember { mutableStateOf<VodDetails?>(null) }
    val openSeries = remember { mutableStateOf<VodItem?>(null) }
    val playing = remember { mutableStateOf<SinglePlaybackRequest?>(null) }
    val detailArtwork = remember { mutableStateMapOf<String, String>() }
    val detailArtworkAttempted = remember { mutableSetOf<String>() }
    val gridState = rememberLazyGridState()
    val coroutineScope = rememberCoroutineScope()

    LaunchedEffect(kind, vodProviders) {
        if (vodProviders.isEmpty()) {
            status.value = "Add an Xtream provider to browse ${if (kind == VodKind.MOVIE) "movies" else "series"}."
            return@LaunchedEffect
        }
        val loadedCategories = mutableListOf<VodCategory>()
        val loadedItems = mutableListOf<VodItem>()
        var message = ""
        for (provider in vodProviders) {
            val (cats, vod, text) = loadVodCatalog(provider, kind)
            loadedCategories += cats
            loadedItems += vod
            message = text
        }
        categories.value = loadedCategories.distinctBy { it.id }
        items.value = loadedItems
        status.value = message
        val counts = loadedItems.groupingBy { it.categoryId }.eachCount()
        if (categoryId.value !in counts) {
            categoryId.value = categories.value.firstOrNull { (counts[it.id] ?: 0) > 0 }?.id.orEmpty()
        }
    }
    // The focused movie's details; a failed or empty answer leaves the header with the title only.
    LaunchedEffect(focusedItem.value) {
        focusedDetails.value = null
        val item = focusedItem.value ?: return@LaunchedEffect
        val provider = vodProviders.firstOrNull { it.id == item.providerId } ?: return@LaunchedEffect
        if (item.kind != VodKind.MOVIE) return@LaunchedEffect
        XtreamApi.loadMovieDetails(provider, item.id) { ok, details, _ ->
            if (focusedItem.value == item) focusedDetails.value = if (ok) details else null
        }
    }

    playing.value?.let { request ->
        SingleVideoPlayer(request) { playing.value = null }
        return
    }
    openSeries.value?.let { series ->
        SeriesDetail(series, vodProviders.firstOrNull { it.id == series.providerId }, profile, onBack = { openSeries.value = null }) { episode ->
            playing.value = SinglePlaybackRequest(
                title = "${series.name}  S${episode.season} E${episode.episode}  ${episode.name}",
                url = episode.streamUrl,
                resumeKey = "${series.providerId}:episode:${episode.id}"
            )
        }
        return
    }

    val onItem: (VodItem) -> Unit = { item ->
        if (item.kind == VodKind.MOVIE) {
            playing.value = SinglePlaybackRequest(item.name, item.streamUrl, resumeKey = "${item.providerId}:${item.kind}:${item.id}")
        } else {
            openSeries.value = item
        }
    }
    val counts = remember(items.value) { items.value.groupingBy { it.categoryId }.eachCount() }
    val shown = remember(items.value, categoryId.value, query.value) {
        val text = query.value.trim()
        if (text.isBlank()) items.value.filter { it.categoryId == categoryId.value }
        else items.value.filter { it.name.contains(text, ignoreCase = true) }
    }
    val categoryItem = VodCategoryItem(
        categories.value, counts, categoryId.value, { categoryId.value = it }, { focusedItem.value = it },
        coroutineScope, gridState
    )

    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp)) {
        Text(if (kind == VodKind.MOVIE) "Movies" else "Series", color = Color.White, fontSize = 26.sp)
        Text(status.value, color = DvMuted, fontSize = 13.sp)
        VodDetailsHeader(focusedItem.value, focusedDetails.value)
        DORVONOVodSearchField(
            "Search ${if (kind == VodKind.MOVIE) "movies" else "series"}",
            query.value,
            { query.value = it },
            widthDp = if (profile.isTouchFirst) 320 else 620
        )
        if (profile.isTouchFirst) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(categories.value.size) { index -> categoryItem(this, index) }
            }
            val content = MobileVodGridItemContent(
                shown, vodProviders.singleOrNull(), detailArtwork, detailArtworkAttempted, { focusedItem.value = it }, onItem
            )
            LazyVerticalGrid(
                columns = GridCells.Adaptive(110.dp),
                state = gridState,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(vertical = 10.dp)
            ) {
                items(
                    count = shown.size,
                    key = MobileVodGridKeyLambda({ "${it.providerId}:${it.kind}:${it.id}" }, shown),
                    span = MobileVodGridSpanLambda({ _, _ -> GridItemSpan(1) }, shown),
                    contentType = MobileVodGridContentTypeLambda(MobileVodGridDefaultKey, shown)
                ) { index -> content(this, index) }
            }
        } else {
            Row(Modifier.fillMaxSize()) {
                LazyColumn(Modifier.width(260.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(categories.value.size) { index -> categoryItem(this, index) }
                }
                val focusedKey = focusedItem.value?.let { "${it.providerId}:${it.kind}:${it.id}" }.orEmpty()
                val gridItem = VodGridItem(shown, focusedKey, { focusedItem.value = it }, onItem)
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(150.dp),
                    state = gridState,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    contentPadding = PaddingValues(12.dp)
                ) {
                    items(
                        count = shown.size,
                        key = VodItemKeyLookup({ "${it.providerId}:${it.kind}:${it.id}" }, shown),
                        contentType = VodItemContentTypeLookup(VodItemNoKey, shown)
                    ) { index -> gridItem(this, index) }
                }
            }
        }
    }
}

/** One provider's VOD catalog: categories, items and the client's message (empty lists on failure). */
private suspend fun loadVodCatalog(provider: ProviderConfig, kind: VodKind): Triple<List<VodCategory>, List<VodItem>, String> =
    suspendCancellableCoroutine { continuation ->
        XtreamApi.loadVodCatalog(provider, kind) { _, categories, items, message ->
            if (continuation.isActive) continuation.resume(Triple(categories, items, message))
        }
    }

/** The focused title with whatever details it has. */
@Composable
private fun VodDetailsHeader(item: VodItem?, details: VodDetails?) {
    if (item == null) return
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(item.name, color = Color.White, fontSize = 20.sp)
        val facts = listOf(details?.genre, details?.releaseDate, details?.duration, details?.rating?.let { if (it.isBlank()) it else "★ $it" })
            .filterNot { it.isNullOrBlank() }
            .joinToString("  ·  ")
        if (facts.isNotBlank()) Text(facts, color = DvMuted, fontSize = 13.sp)
        details?.description?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = Color.White, fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A series' episodes by season, loaded from its provider; Back returns to the grid. */
@Composable
private fun SeriesDetail(
    series: VodItem,
    provider: ProviderConfig?,
    profile: DvDeviceProfile,
    onBack: () -> Unit,
    onPlay: (SeriesEpisode) -> Unit
) {
    val episodes = remember(series) { mutableStateOf<List<SeriesEpisode>>(emptyList()) }
    val status = remember(series) { mutableStateOf("Loading episodes…") }
    val season = remember(series) { mutableStateOf<Int?>(null) }
    BackHandler(onBack = onBack)
    LaunchedEffect(series, provider) {
        if (provider == null) return@LaunchedEffect
        XtreamApi.loadSeriesEpisodes(provider, series.id) { _, loaded, message ->
            episodes.value = loaded
            status.value = message
            if (season.value == null) season.value = loaded.firstOrNull()?.season
        }
    }
    val seasons = remember(episodes.value) { episodes.value.map { it.season }.distinct() }
    val shown = remember(episodes.value, season.value) { episodes.value.filter { it.season == season.value } }
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp)) {
        Text(series.name, color = Color.White, fontSize = 26.sp)
        Text(status.value, color = DvMuted, fontSize = 13.sp)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(vertical = 8.dp)) {
            items(seasons.size) { index ->
                val number = seasons[index]
                PremiumVodCategoryButton("Season $number", season.value == number) { season.value = number }
            }
        }
        val tvContent = remember(shown, onPlay) { SeriesEpisodeItemContent(shown, onPlay) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                count = shown.size,
                key = SeriesEpisodeKey({ it.id }, shown),
                contentType = ListItemContentType({ null }, shown)
            ) { index ->
                if (profile.isTouchFirst) MobileSeriesEpisodeItem(shown, onPlay, index) else tvContent(this, index)
            }
        }
    }
}

/** A category chip of the VOD rail, filled while selected and outlined while focused. */
@Composable
fun PremiumVodCategoryButton(text: String, selected: Boolean, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Text(
        text,
        color = if (selected || focused) Color.White else DvMuted,
        fontSize = 15.sp,
        maxLines = 1,
        modifier = Modifier
            .background(if (selected) DvFocusFill else DvPanel, RoundedCornerShape(10.dp))
            .border(2.dp, if (focused) DvAccentBright else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .focusable(interactionSource = interaction)
            .padding(horizontal = 14.dp, vertical = 9.dp)
    )
}

/** The poster's missing art: a plain solid shape. */
@Composable
private fun VodPosterPlaceholder(highlighted: Boolean) {
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .background(if (highlighted) DvFocusFill else DvPanel2, RoundedCornerShape(10.dp))
    ) {
        Canvas(Modifier.size(36.dp).padding(8.dp)) { drawCircle(if (highlighted) DvAccentBright else DvAccent) }
    }
}

/** TV poster: takes focus when it is the one to restore, reports focus, and plays or opens on OK. */
@Composable
fun VodPosterCard(item: VodItem, focusedByDefault: Boolean, onFocused: () -> Unit, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val requester = remember { FocusRequester() }
    Column(
        Modifier
            .focusRequester(requester)
            .onFocusChanged { if (it.isFocused) onFocused() }
            .border(2.dp, if (focused) DvAccentBright else Color.Transparent, RoundedCornerShape(12.dp))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .focusable(interactionSource = interaction)
            .padding(4.dp)
    ) {
        VodPosterPlaceholder(focused)
        Text(item.name, color = Color.White, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
    LaunchedEffect(focusedByDefault) { if (focusedByDefault) runCatching { requester.requestFocus() } }
}

/** Phone poster: asks once for the item's details when shown, and opens it on a tap. */
@Composable
fun MobileVodPosterCard(
    item: VodItem,
    provider: ProviderConfig?,
    detailArtworkUrl: String,
    onVisible: (VodItem) -> Unit,
    onSelect: () -> Unit
) {
    LaunchedEffect(item, provider) { onVisible(item) }
    Column(Modifier.clickable(onClick = onSelect)) {
        VodPosterPlaceholder(false)
        Text(item.name, color = Color.White, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

internal fun categoryClickAction(
    onCategoryChange: (String) -> Unit,
    category: VodCategory,
    onFocusedItemChange: (VodItem?) -> Unit,
    scope: CoroutineScope,
    gridState: LazyGridState
): () -> Unit = VodCategoryClick(onCategoryChange, category, onFocusedItemChange, scope, gridState)

internal fun focusItemAction(onFocusedItemChange: (VodItem?) -> Unit, item: VodItem): () -> Unit =
    VodItemFocusCallback(onFocusedItemChange, item)

internal fun selectItemAction(onItem: (VodItem) -> Unit, item: VodItem): () -> Unit = VodItemSelectCallback(onItem, item)
