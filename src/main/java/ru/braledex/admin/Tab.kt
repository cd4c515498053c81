/*
 * Defines the fixed set of admin tabs, pairing each one with a display title and a Material icon
 * vector.
 */
package ru.braledex.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each constant's ordinal and its place in values(), so reordering the
 * entries changes both.
 */
enum class Tab(val title: String, val icon: ImageVector) {
    Status("Статус", Icons.Default.Dns),
    Install("Install", Icons.Default.CloudUpload),
    Backup("Бэкап", Icons.Default.Backup),
    Jobs("Jobs", Icons.Default.ListAlt),
    More("Ещё", Icons.Default.MoreHoriz),
}
