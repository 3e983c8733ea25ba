/*
 * Reusable composable lambdas for list rows and button contents: section headers, spacers, a
 * divider, a premium note and disclaimer paragraphs. Each value is typed as a receiver lambda on
 * LazyItemScope or RowScope. This lets callers pass it straight as a lazy list item body or as the
 * content slot of a Row-based button. Most texts share the DvMuted colour at small sizes, while
 * the disclaimer paragraphs use 17 sp. As top-level vals, each lambda is built once and the same
 * instance is handed out wherever it is referenced.
 */
package com.DORVONO.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// ── Extracted composable lambdas ──────────────────────────────────────────────
internal val customLabel: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        "CUSTOM", Modifier.padding(start = 7.dp, top = 6.dp, bottom = 2.dp),
        color = DvMuted, fontSize = 9.sp
    )
}

/**
 * The RowScope receiver means this can only fill a Row-style content slot. Its 10 sp size matches
 * optionsButton, while showAllButton and doneButton use 13 sp.
 */
internal val manageGroupsButton: @Composable (RowScope.() -> Unit) = { Text("Manage Groups", fontSize = 10.sp) }

/**
 * This and providerCategoriesHeader use a uniform 8 dp padding on every side and 10 sp text. The
 * compact PROVIDERS, GROUPS and CUSTOM headers below are 9 sp with uneven padding instead.
 */
internal val customGroupsHeader: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        "CUSTOM GROUPS", Modifier.padding(8.dp),
        color = DvMuted, fontSize = 10.sp
    )
}

internal val providerCategoriesHeader: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        "PROVIDER CATEGORIES", Modifier.padding(8.dp),
        color = DvMuted, fontSize = 10.sp
    )
}

internal val showAllButton: @Composable (RowScope.() -> Unit) = { Text("Show All", fontSize = 13.sp) }

internal val doneButton: @Composable (RowScope.() -> Unit) = { Text("Done", fontSize = 13.sp) }

internal val optionsButton: @Composable (RowScope.() -> Unit) = { Text("Options", fontSize = 10.sp) }

/**
 * Vertical gap of 5 dp inside a lazy list. It is one dp shorter than spacer6 and spacerSixB.
 */
internal val spacer5: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(5.dp)) }

/**
 * A full-width rule 1 dp tall, drawn with a fixed colour literal rather than DvMuted. That keeps
 * its shade independent of the muted text colour.
 */
internal val dividerBox: @Composable (LazyItemScope.() -> Unit) =
    { Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF405064))) }

internal val premiumNote: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        "Favorites, recording and channel management are Premium features.",
        Modifier.padding(9.dp), color = DvMuted, fontSize = 10.sp
    )
}

/**
 * spacer6 and spacerSixB render the same 6 dp gap. Since they are separate vals, changing one
 * leaves every caller of the other untouched.
 */
internal val spacer6: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(6.dp)) }

internal val spacerSixB: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(6.dp)) }

/**
 * This shares its padding (start 8 dp, top 7 dp, bottom 2 dp) with groupsHeader and customHeader.
 * The small bottom inset keeps each label close to the rows it introduces.
 */
internal val providersHeader: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        "PROVIDERS", Modifier.padding(start = 8.dp, top = 7.dp, bottom = 2.dp),
        color = DvMuted, fontSize = 9.sp
    )
}

internal val groupsHeader: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        "GROUPS", Modifier.padding(start = 8.dp, top = 7.dp, bottom = 2.dp),
        color = DvMuted, fontSize = 9.sp
    )
}

/**
 * Same text as customLabel, but with a start padding of 8 dp instead of 7 and a top padding of 7
 * dp instead of 6. The two are not interchangeable without shifting alignment.
 */
internal val customHeader: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        "CUSTOM", Modifier.padding(start = 8.dp, top = 7.dp, bottom = 2.dp),
        color = DvMuted, fontSize = 9.sp
    )
}

/**
 * Each disclaimer paragraph carries 8 dp of vertical padding at 17 sp. Padding does not merge
 * between adjacent lazy items, so two consecutive paragraphs sit 8 + 8 = 16 dp apart.
 */
internal val disclaimerPara1: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        "ExamplePlayer is a media player developed by Example Media Ltd. ExamplePlayer does not provide, host, sell, distribute, retransmit, or control television channels, streams, playlists, programming, or other media content.",
        Modifier.padding(vertical = 8.dp),
        color = DvMuted, fontSize = 17.sp
    )
}

internal val disclaimerPara2: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        "All content displayed through ExamplePlayer is supplied by third-party sources configured by the user. Example Media Ltd is not responsible for the availability, accuracy, legality, quality, reliability, or nature of content provided through a user-supplied provider, playlist, portal, URL, account, or service.",
        Modifier.padding(vertical = 8.dp),
        color = DvMuted, fontSize = 17.sp
    )
}

internal val disclaimerPara3: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        "Users are responsible for ensuring that they have all rights, permissions, subscriptions, licenses, and authorization required to access or use content through ExamplePlayer and for complying with applicable laws and the terms of their content providers.",
        Modifier.padding(vertical = 8.dp),
        color = DvMuted, fontSize = 17.sp
    )
}

internal val disclaimerPara4: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        "ExamplePlayer and Example Media Ltd are not affiliated with or endorsed by third-party content providers merely because a user configures a service in the app.",
        Modifier.padding(vertical = 8.dp),
        color = DvMuted, fontSize = 17.sp
    )
}

/**
 * Unlike the other texts, this uses a fixed colour literal rather than DvMuted.
 */
internal val launchNote: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        "Commercial launch note: this in-app language is a product disclaimer and should be reviewed together with the final Terms of Service and Privacy Policy before public release.",
        Modifier.padding(top = 14.dp, bottom = 20.dp),
        color = Color(0xFFFFC66D), fontSize = 14.sp
    )
}
