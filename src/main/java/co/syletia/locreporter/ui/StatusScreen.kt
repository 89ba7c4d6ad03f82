/*
 * Renders the driver status screen from the AppViewModel's state flows: a header with email and
 * instance, a hero card with the tracking switch, error and warning banners, rows for the last
 * fix, last upload, pending queue and interval, and a logout button. Each flow is collected as
 * Compose state, so any emission recomposes the screen. Flipping the switch calls vm.setTracking,
 * and its callback maps the StartResult to a message held in startError. The background-location
 * check reruns when the screen resumes or the pending count changes. Times show only the time of
 * day, formatted by one shared formatter.
 */
package co.syletia.locreporter.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import co.syletia.locreporter.R
import co.syletia.locreporter.service.TrackingController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** HH:mm:ss label for the status card. */
private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale("he"))

@Composable
fun StatusScreen(vm: AppViewModel) {
    // Each flow is collected separately, so a change in any one of them, such as pending ticking
    // down after an upload, recomposes the whole screen.
    val config by vm.config.collectAsState()
    val enabled by vm.trackingEnabled.collectAsState()
    val status by vm.status.collectAsState()
    val pending by vm.pendingCount.collectAsState()
    val email by vm.driverEmail.collectAsState()
    val sessionExpired by vm.sessionExpired.collectAsState()

    val context = LocalContext.current
    var startError by remember { mutableStateOf<String?>(null) }
    // Re-read permission status whenever the pending count changes or the screen resumes, e.g. back
    // from the settings page the banner opens.
    var resumes by remember { mutableIntStateOf(0) }
    // ON_RESUME fires on every return to the foreground, and each one bumps this counter to give
    // the permission check below a changed key.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumes++ }
    // The check runs only when a key changes, not on every recomposition. For example, coming back
    // from settings moves resumes from 0 to 1, so hasBackgroundLocation is called again and the
    // warning banner can disappear.
    val bgGranted = remember(pending, resumes) {
        PermissionHelper.hasBackgroundLocation(context)
    }

    // Hero card background: green container when tracking, surface variant
    // when off; the change is animated via animateColorAsState.
    val heroBg by animateColorAsState(
        if (enabled) trackingGreenContainer else MaterialTheme.colorScheme.surfaceVariant,
        label = "hero",
    )

    // Padding comes after verticalScroll, so the 20/28 dp insets sit inside the scrolled content
    // and scroll with it.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Top header — driver email, instance + a small location-pin badge.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(horizontalAlignment = Alignment.Start) {
                // A null email becomes an empty Text, so the header row keeps its layout before
                // the email is known.
                Text(
                    email ?: "",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    config.instance,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            IconBadge(
                Icons.Outlined.MyLocation,
                MaterialTheme.colorScheme.primary,
                MaterialTheme.colorScheme.primaryContainer,
            )
        }

        // Hero: ON/OFF switch
        AppCard(containerColor = heroBg) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // An animated dot means tracking is on. A plain 12 dp circle in the muted colour
                // stands in for it when tracking is off.
                if (enabled) {
                    PulsingDot(trackingGreen)
                } else {
                    Box(
                        Modifier
                            .size(12.dp)
                            .background(MaterialTheme.colorScheme.onSurfaceVariant, CircleShape),
                    )
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        if (enabled) stringResource(R.string.status_on)
                        else stringResource(R.string.status_off),
                        style = MaterialTheme.typography.titleLarge,
                        color = if (enabled) trackingGreen
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The on-state subtitle formats config.intervalMinutes into its string, so it
                    // follows config changes.
                    Text(
                        if (enabled) stringResource(R.string.status_on_sub, config.intervalMinutes)
                        else stringResource(R.string.status_off_sub),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // checked comes only from the view model's flow, so the switch moves only when
                // trackingEnabled emits. Tapping it just asks for the new state through
                // setTracking.
                Switch(
                    checked = enabled,
                    onCheckedChange = { wantOn ->
                        vm.setTracking(wantOn) { result ->
                            startError = when (result) {
                                // A missing permission shows the notification-permission text in
                                // the error banner.
                                TrackingController.StartResult.MissingPermission ->
                                    context.getString(R.string.notif_permission_text)
                                // Both results share the session-expired text. Any other result
                                // sets startError to null, so a later successful toggle clears an
                                // earlier error.
                                TrackingController.StartResult.NotConfigured,
                                TrackingController.StartResult.NoSession ->
                                    context.getString(R.string.status_session_expired)
                                else -> null
                            }
                        }
                    },
                )
            }
        }

        // Banners, shown only when needed.
        if (sessionExpired || startError != null) {
            // startError wins over the session-expired text, so only one error banner ever shows.
            // For example, if sessionExpired is true and startError is null, the banner reads
            // status_session_expired. If both are set, the start error is shown.
            val msg = startError
                ?: stringResource(R.string.status_session_expired)
            Banner(msg, MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.onErrorContainer)
        }
        // Shown while background location is missing. Its button opens the app's settings page.
        // Coming back triggers ON_RESUME, which reruns the permission check.
        if (!bgGranted) {
            Banner(
                stringResource(R.string.status_background_warning),
                warnAmberContainer,
                warnAmber,
                actionLabel = stringResource(R.string.setup_open_settings),
                onAction = {
                    context.startActivity(PermissionHelper.appSettingsIntent(context))
                },
            )
        }

        // Info rows
        AppCard {
            // A lastFixTime of 0 or less counts as no fix yet and shows the "never" string instead
            // of a time.
            InfoRow(
                label = stringResource(R.string.status_last_fix),
                value = if (status.lastFixTime > 0) formatTime(status.lastFixTime)
                else stringResource(R.string.status_never),
                icon = Icons.Outlined.AccessTime,
            )
            if (status.lastFixTime > 0) {
                // Coordinates are printed to five decimals. The leading U+200E left-to-right mark
                // keeps "lat, lng" in order when the layout is right-to-left.
                Text(
                    "\u200e%.5f, %.5f".format(status.lastLat, status.lastLng),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.End,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // The same rule applies as for the last fix: a non-positive lastUploadTime shows
            // "never".
            InfoRow(
                label = stringResource(R.string.status_last_upload),
                value = if (status.lastUploadTime > 0) formatTime(status.lastUploadTime)
                else stringResource(R.string.status_never),
                icon = Icons.Outlined.CloudUpload,
            )
            // Zero pending points shows the all-sent text. Any other count, for example 3, is
            // passed into status_queue_note.
            InfoRow(
                label = stringResource(R.string.status_pending),
                value = if (pending == 0) stringResource(R.string.status_all_sent)
                else stringResource(R.string.status_queue_note, pending),
                icon = Icons.Outlined.Sync,
            )
            InfoRow(
                label = stringResource(R.string.status_interval),
                value = stringResource(R.string.status_interval_value, config.intervalMinutes),
                icon = Icons.Outlined.Schedule,
            )
        }

        Spacer(Modifier.height(4.dp))
        // Logout is handed off entirely to the view model. This screen has no navigation of its
        // own.
        TextButton(
            onClick = { vm.logout() },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.status_logout))
        }
    }
}

/**
 * Draws a full-width rounded box in the given container colour, with an icon and text tinted
 * onContainer, plus an optional action button beneath them.
 */
@Composable
private fun Banner(
    text: String,
    container: Color,
    onContainer: Color,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(container, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The icon is decorative (null contentDescription), so screen readers read only the
            // message text.
            Icon(Icons.Outlined.ErrorOutline, contentDescription = null, tint = onContainer)
            Text(
                text,
                style = MaterialTheme.typography.bodySmall,
                color = onContainer,
            )
        }
        // The button needs both a label and a callback. Passing only one of them draws no button.
        if (actionLabel != null && onAction != null) {
            TextButton(onClick = onAction) {
                Text(actionLabel, color = onContainer)
            }
        }
    }
}

/**
 * Wraps epoch milliseconds in a Date and formats it with the shared HH:mm:ss formatter. No date
 * part is shown, so a fix from a previous day shows only its clock time.
 */
private fun formatTime(epochMs: Long): String = timeFormat.format(Date(epochMs))
