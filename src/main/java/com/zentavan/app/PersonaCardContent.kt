/*
 * Draws the body of one persona card: a tinted avatar tile, the name with a selection-status line,
 * an edit button, the description and any tags. It reads model.selectedId to mark the chosen
 * persona. Its only state write is setting editor to this persona.
 */
package com.zentavan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.PersonaCardContent(
    model: MainViewModel,
    persona: Persona,
    editor: MutableState<Persona?>,
) {
    Column(Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar tile uses the persona's color at 32% alpha. PersonaAvatarContent(persona)
            // supplies the tile's content slot.
            Surface(Modifier.size(54.dp), RoundedCornerShape(19.dp), Color(persona.color).copy(alpha = .32f), content = PersonaAvatarContent(persona))
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the name column take the leftover row width, which keeps the edit
            // button at the right edge.
            Column(Modifier.weight(1f)) {
                Text(persona.name, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                // The label text and its color use the same selectedId check, so the current
                // persona shows a Lilac label and the others show TextSoft.
                Text(if (persona.id == model.selectedId) "当前聊天角色" else "点击切换到此角色", color = if (persona.id == model.selectedId) Lilac else TextSoft, fontSize = 11.sp)
            }
            // Opens the editor for this persona
            IconButton(onClick = { editor.value = persona }) {
                Icon(Icons.Default.Edit, contentDescription = null)
            }
        }
        Spacer(Modifier.height(12.dp))
        // maxLines = 2 cuts long descriptions short.
        Text(persona.description, color = TextSoft, lineHeight = 19.sp, maxLines = 2)
        // The tag row is left out when there are no tags, so empty cards get no extra 12dp top
        // gap.
        if (persona.tags.isNotEmpty()) {
            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chips have an empty onClick and are used for display only.
                persona.tags.forEach { tag ->
                    SuggestionChip(onClick = {}, label = { Text(tag) }, colors = SuggestionChipDefaults.suggestionChipColors(containerColor = Color.White.copy(alpha = .06f), labelColor = Lilac))
                }
            }
        }
    }
}
