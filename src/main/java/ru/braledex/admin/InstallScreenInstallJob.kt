/*
 * Reads the install form's state holders and passes their current values to OpsApi.install,
 * returning the string that call yields.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState
import ru.braledex.admin.data.OpsApi

/**
 * Text fields are trimmed but both passwords are sent as typed; when needsTwo is true the domain
 * slot gets clientDomain instead of domain, so clientDomain is then sent twice.
 */
internal suspend fun installScreenInstallJob(
    needsTwo: Boolean,
    profile: MutableState<String>,
    nodeName: MutableState<String>,
    country: MutableState<String>,
    ip: MutableState<String>,
    password: MutableState<String>,
    squad: MutableState<String>,
    hostTag: MutableState<String>,
    useShared: MutableState<Boolean>,
    clientDomain: MutableState<String>,
    domain: MutableState<String>,
    bridgeIp: MutableState<String>,
    bridgePassword: MutableState<String>,
    nodeDomain: MutableState<String>,
    runPreflight: MutableState<Boolean>,
    force: MutableState<Boolean>,
): String = OpsApi.install(
    profile.value,
    nodeName.value.trim(),
    country.value.trim(),
    ip.value.trim(),
    password.value,
    squad.value,
    hostTag.value,
    useShared.value,
    (if (needsTwo) clientDomain.value else domain.value).trim(),
    bridgeIp.value.trim(),
    bridgePassword.value,
    clientDomain.value.trim(),
    nodeDomain.value.trim(),
    runPreflight.value,
    force.value,
)
