/*
 * Renders a setup checklist that walks the user through location, background location,
 * notification and battery-optimization grants, followed by a server connection status card. Grant
 * state is read through PermissionHelper into remembered snapshots keyed on a tick counter. Every
 * launcher result and every ON_RESUME bumps the tick, so the snapshots are re-read. A change of
 * tick, fineGranted or notifGranted relaunches vm.startIfReady(). Step draws one checklist card
 * and swaps its icon for a check once the item is done, while the connection card follows
 * vm.connection and offers vm.checkConnection() as a retry.
 */
package co.syletia.locreporter.ui

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.BatterySaver
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import co.syletia.locreporter.R

@Composable
fun OnboardingScreen(vm: AppViewModel) {
    val connection by vm.connection.collectAsState()
    val context = LocalContext.current

    // The value of tick means nothing by itself; it only invalidates the remember(tick) blocks.
    // For example, refresh() moves it from 0 to 1, which makes all four grant checks run again on
    // the next composition.
    var tick by remember { mutableIntStateOf(0) }
    fun refresh() { tick++ }

    // Grant state can't be observed here, so these values are snapshots. Without the tick key they
    // would be computed once and would stay stale after the user grants something.
    val fineGranted = remember(tick) { PermissionHelper.hasFineLocation(context) }
    val bgGranted = remember(tick) { PermissionHelper.hasBackgroundLocation(context) }
    val notifGranted = remember(tick) { PermissionHelper.hasNotifications(context) }
    val batteryExempt = remember(tick) { PermissionHelper.isBatteryOptimizationIgnored(context) }

    // One launcher for all requestable (dialog-based) permissions.
    val requestPerms = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { refresh() }

    // Opens system settings screens (app settings, battery optimization).
    val openSettings = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { refresh() }

    // Coming back from the system screens -> re-read grant state.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner so that a new owner gets a fresh observer and the old one is removed
    // in onDispose. ON_RESUME also catches grants the user changed while the app was in the
    // background, which the two launcher callbacks never see.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Start tracking the moment the critical permissions exist.
    LaunchedEffect(tick, fineGranted, notifGranted) { vm.startIfReady() }

    // The column scrolls so that every card stays reachable on short screens. The 12.dp spacing
    // separates the cards, and the extra 4.dp spacer below adds a little more room under the
    // heading.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.setup_title), style = MaterialTheme.typography.headlineMedium)
        Text(
            stringResource(R.string.setup_subtitle),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(4.dp))

        // The result comes back through requestPerms, whose callback refreshes on both grant and
        // denial. Either way fineGranted is re-read, and that also enables or disables the
        // background step.
        Step(
            icon = Icons.Outlined.MyLocation,
            title = stringResource(R.string.setup_location),
            description = stringResource(R.string.setup_location_desc),
            done = fineGranted,
            actionLabel = stringResource(R.string.setup_grant),
            onAction = { requestPerms.launch(PermissionHelper.foregroundRequest()) },
        )

        // Background needs fine location first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Shown only from API 29 (Q). The button stays disabled until fineGranted is true.
            // backgroundRequestNeedsSettings() is called separately for the label and again on
            // click. When it returns true, both switch to opening the app settings screen through
            // openSettings instead of showing the permission dialog.
            Step(
                icon = Icons.Outlined.Public,
                title = stringResource(R.string.setup_background),
                description = stringResource(R.string.setup_background_desc),
                done = bgGranted,
                actionLabel = stringResource(
                    if (PermissionHelper.backgroundRequestNeedsSettings()) R.string.setup_open_settings
                    else R.string.setup_grant
                ),
                enabled = fineGranted,
                onAction = {
                    if (PermissionHelper.backgroundRequestNeedsSettings()) {
                        openSettings.launch(PermissionHelper.appSettingsIntent(context))
                    } else {
                        requestPerms.launch(PermissionHelper.backgroundRequest())
                    }
                },
            )
        }

        // Shown only from API 33 (TIRAMISU). Below that no card appears, but notifGranted is still
        // computed and still used as a LaunchedEffect key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Step(
                icon = Icons.Outlined.Notifications,
                title = stringResource(R.string.setup_notifications),
                description = stringResource(R.string.setup_notifications_desc),
                done = notifGranted,
                actionLabel = stringResource(R.string.setup_grant),
                onAction = { requestPerms.launch(PermissionHelper.notificationRequest()) },
            )
        }

        // Always shown. The action only opens a system screen, so the new exemption state is
        // picked up either by the StartActivityForResult callback or by the ON_RESUME refresh.
        Step(
            icon = Icons.Outlined.BatterySaver,
            title = stringResource(R.string.setup_battery),
            description = stringResource(R.string.setup_battery_desc),
            done = batteryExempt,
            actionLabel = stringResource(R.string.setup_grant),
            onAction = { openSettings.launch(PermissionHelper.batteryOptimizationIntent(context)) },
        )

        // Only the Ok state turns the badge green. Forbidden and Failed draw the description in
        // the error color and add a retry button, Busy adds a spinner, and Unknown shows the
        // default description with neither.
        AppCard {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                IconBadge(
                    icon = Icons.Outlined.CloudDone,
                    tint = if (connection is AppViewModel.ConnectionState.Ok) trackingGreen else MaterialTheme.colorScheme.primary,
                    container = if (connection is AppViewModel.ConnectionState.Ok) trackingGreenContainer else MaterialTheme.colorScheme.primaryContainer,
                )
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.setup_connection), style = MaterialTheme.typography.titleMedium)
                    // The subject is bound to c so that Failed's message can be read through a
                    // smart cast. Unknown and Busy are matched by equality, and the other three
                    // states by type, so the when covers every state handled here without an else
                    // branch.
                    val desc = when (val c = connection) {
                        AppViewModel.ConnectionState.Unknown -> stringResource(R.string.setup_connection_desc)
                        AppViewModel.ConnectionState.Busy -> stringResource(R.string.setup_checking)
                        is AppViewModel.ConnectionState.Ok -> stringResource(R.string.setup_connected)
                        is AppViewModel.ConnectionState.Forbidden -> stringResource(R.string.setup_no_permission)
                        is AppViewModel.ConnectionState.Failed -> c.message
                    }
                    Text(
                        desc,
                        color = if (connection is AppViewModel.ConnectionState.Forbidden ||
                            connection is AppViewModel.ConnectionState.Failed
                        ) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (connection is AppViewModel.ConnectionState.Busy) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                }
            }
            // Retry appears only for the two failure states. Pressing it calls
            // vm.checkConnection(), and the card then follows whatever state vm.connection emits
            // next, for example Busy with its spinner.
            if (connection is AppViewModel.ConnectionState.Failed ||
                connection is AppViewModel.ConnectionState.Forbidden
            ) {
                TextButton(
                    onClick = { vm.checkConnection() },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.setup_retry)) }
            }
        }
    }
}

/**
 * Draws one checklist card. When done is true, the container switches from surfaceVariant to
 * surface, the icon is replaced by a green check, and the action button is removed. enabled
 * defaults to true, and only the background step passes it, to grey out its button until its
 * prerequisite is met.
 */
@Composable
private fun Step(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    description: String,
    done: Boolean,
    actionLabel: String,
    onAction: () -> Unit,
    enabled: Boolean = true,
) {
    AppCard(
        containerColor = if (done) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            IconBadge(
                icon = if (done) Icons.Filled.Check else icon,
                tint = if (done) trackingGreen else MaterialTheme.colorScheme.primary,
                container = if (done) trackingGreenContainer else MaterialTheme.colorScheme.primaryContainer,
            )
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(
                    description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // A finished step hides its button instead of disabling it. The enabled flag only covers
        // unmet prerequisites, so a disabled button always means a step that is not yet done.
        if (!done) {
            Button(
                onClick = onAction,
                enabled = enabled,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text(actionLabel) }
        }
    }
}
