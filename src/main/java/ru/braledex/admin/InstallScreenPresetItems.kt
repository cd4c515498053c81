/*
 * Builds one dropdown entry per preset JSON object; choosing an entry copies its profile, country,
 * host tag and squad into the form and closes the menu.
 */
package ru.braledex.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
fun ColumnScope.InstallScreenPresetItems(
    presets: MutableState<List<JSONObject>>,
    profile: MutableState<String>,
    country: MutableState<String>,
    hostTag: MutableState<String>,
    squad: MutableState<String>,
    nodeName: MutableState<String>,
    presetExpanded: MutableState<Boolean>,
) {
    presets.value.forEach { p ->
        DropdownMenuItem(
            text = { Text("${p.optString("name")} · ${p.optString("country")} · ${p.optString("profile")}") },
            onClick = {
                profile.value = p.optString("profile", "A")
                country.value = p.optString("country")
                hostTag.value = p.optString("host_tag")
                squad.value = p.optString("squad_name")
                if (nodeName.value.isBlank()) nodeName.value = p.optString("name") + "-"
                presetExpanded.value = false
            },
        )
    }
}
