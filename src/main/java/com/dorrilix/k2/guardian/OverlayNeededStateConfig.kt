package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import android.provider.Settings
import androidx.core.app.NotificationCompat
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine
import com.dorrilix.k2.prod.R

/**
 * NeedsOverlayPermission state configuration.
 */
internal class OverlayNeededStateConfig(
    private val service: GuardianService
) {
    fun configureState(scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.NeedsOverlayPermission>) {
        scope.onEnter(OverlayNeededNotificationHandler(service))

        scope.on<GuardianEvent.OverlayChecked>(OverlayCheckHandler(service, scope))

        // Shard captured while overlay not available - show overlay and move to the matching state
        scope.on<GuardianEvent.ShardCaptured> {
            AnalyticsBridge.recordGuardianEvent(Guardian.OverlayDismissed)
            // The overlay is shown before moving on, so the state chosen next starts with it on
            // screen.
            components.overlay.showOverlay()
            with(scope) { transitionTo(service.createState(components)) }
        }

        // User explicitly rejected overlay permission
        scope.on<GuardianEvent.OverlayRejected> {
            AnalyticsBridge.recordGuardianEvent(Guardian.RejectedOverlayPermission)
            // A rejection is only recorded; the machine remains in NeedsOverlayPermission.
            with(scope) { dontTransition() }
        }
    }
}

/**
 * Entry action for NeedsOverlayPermission: asks for the overlay permission with an urgent notification
 * that opens the permission page.
 */
private class OverlayNeededNotificationHandler(
    private val service: GuardianService
) : (GuardianState.NeedsOverlayPermission, GuardianEvent) -> Unit {
    override fun invoke(state: GuardianState.NeedsOverlayPermission, event: GuardianEvent) {
        val notification = NotificationCompat.Builder(service, "imbr_guardian_urgent")
            .setSmallIcon(R.drawable.ic_notification_logo)
            .setContentTitle("Guardian")
            .setContentText("Allow Guardian to display over other apps")
            .setContentIntent(service.createOverlayPermissionIntent())
            .build()
        state.components.notificationManager.notify(1002, notification)
    }
}

/**
 * Handles OverlayChecked: once the permission is granted the machine moves to the state the
 * service picks for these components, otherwise it stays.
 */
private class OverlayCheckHandler(
    private val service: GuardianService,
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.NeedsOverlayPermission>
) : (GuardianState.NeedsOverlayPermission, GuardianEvent.OverlayChecked) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(
        state: GuardianState.NeedsOverlayPermission,
        event: GuardianEvent.OverlayChecked
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> = with(scope) {
        if (Settings.canDrawOverlays(service)) state.transitionTo(service.createState(state.components))
        else state.dontTransition()
    }
}
