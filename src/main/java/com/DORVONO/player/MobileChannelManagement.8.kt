package com.DORVONO.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
fun CancelItem(page: MutableState<ManagementPage>, scope: LazyItemScope) = with(scope) {
    // Keyed on page, so the handler is rebuilt only when a different state object is passed.
    ManagementButton("Cancel", onClick = remember(page) { { showGroupsPage(page) } })
}

fun showGroupsPage(page: MutableState<ManagementPage>) {
    page.setPage(ManagementPage.GROUPS)
}

@Composable
fun RestoreOrderItem(actions: MobileManagementActions, page: MutableState<ManagementPage>, scope: LazyItemScope) = with(scope) {
    ManagementButton("Restore provider order", onClick = remember(actions, page) {
        {
            // The order is reset before returning to the groups page.
            actions.onResetCategoryOrder()
            page.setPage(ManagementPage.GROUPS)
        }
    })
}

@Composable
internal fun ManagementButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The clickable sits before padding, so the padded area also takes clicks. A disabled button
    // stays drawn but ignores taps.
    Box(Modifier.fillMaxWidth().heightIn(min = 48.dp).background(DvPanel, RoundedCornerShape(8.dp)).clickable(enabled = enabled, onClick = onClick).padding(14.dp)) {
        Text(label, color = if (enabled) Color.White else DvMuted, fontSize = 16.sp)
    }
}

@Composable
private fun ManagementField(label: String, value: String, onChange: (String) -> Unit) {
    Column {
        Text(label, color = DvMuted, fontSize = 14.sp)
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 18.sp),
            cursorBrush = SolidColor(DvAccent),
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).background(DvPanel).padding(12.dp)
        )
    }
}

internal fun categoryKey(category: TvCategory): Any = category.id

// Returns a copy with the item at index moved by direction; out-of-range moves return the list unchanged.
fun <T> moveManagementItem(items: List<T>, index: Int, direction: Int): List<T> {
    val target = index + direction
    // Out-of-range moves return the same list instance, not a copy, so callers can compare by
    // identity.
    if (index !in items.indices || target !in items.indices) return items
    // Removing first shifts later indices down, so the add lands correctly: [a,b,c], index 0,
    // direction 2 gives target 2, then [b,c] becomes [b,c,a].
    return items.toMutableList().also { it.add(target, it.removeAt(index)) }
}

fun MutableState<ManagementPage>.setPage(value: ManagementPage) { this.value = value }
fun MutableState<String>.setStringState(value: String) { this.value = value }
fun MutableState<List<TvChannel>>.setChannels(value: List<TvChannel>) { this.value = value }
fun MutableState<List<TvCategory>>.setCategories(value: List<TvCategory>) { this.value = value }
