/*
 * Configures the ManualIdle state of the guardian state machine. On entry it enables capture on
 * the overlay, posts the silent notification (id 1001) built from the service's small and expanded
 * custom layouts, and calls the service's stop listener. Events then decide the next state:
 * CaptureRequested goes to Manual, FailuresClearRequested clears failure notifications (id 1002)
 * and goes to FailuresCleared, ToggleMode goes to Starting only when MainActivity.enableAutoMode
 * is set, and Stop and Pause go to Stopping and Paused. Every handler passes on the components of
 * the current ManualIdle state.
 */
package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import analytics.FloatingOverlay.Companion.OverlayState
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.dorrilix.k2.MainActivity
import com.dorrilix.k2.prod.R
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * ManualIdle state configuration.
 * Active mode that can process shards.
 */
internal class ManualModeStateConfig(
    private val service: GuardianService
) {
    /**
     * This must be called on the ManualIdle definition while the graph is being built; the
     * registered lambdas run later with the current ManualIdle state as receiver, which is where
     * components comes from.
     */
    fun configureState(scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.ManualIdle>) {
        // Manual mode reached - enable capture on the overlay
        scope.onEnter {
            // The overlay is reconfigured on every entry into ManualIdle, so returning from Paused
            // or FailuresCleared re-enables capture and interaction.
            components.overlay.apply {
                updateState(OverlayState.MANUAL_MODE)
                captureAllowed.set(true)
                setCaptureEnabled(true)
                setInteractionEnabled(true)
                applyCaptureState()
            }

            // Update notification: manual mode on
            val notificationManager = components.notificationManager
            // The notification is rebuilt on each entry from the layouts the service holds, so
            // every view this mode depends on is given an explicit visibility instead of relying
            // on what a previous state left.
            val notificationBuilder = NotificationCompat.Builder(service, "imbr_guardian_silent")
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())

            // Small notification: only the manual title
            val collapsedView = service.notificationLayoutSmall
            collapsedView.setViewVisibility(R.id.guardian_notif_idle_title, View.GONE)
            collapsedView.setViewVisibility(R.id.guardian_notif_manual_on_title, View.VISIBLE)
            collapsedView.setViewVisibility(R.id.guardian_notif_automatic_on_title, View.GONE)

            // Expanded notification: manual on, turn off and switch to automatic available
            val expandedLayout = service.notificationLayoutExpanded
            expandedLayout.setViewVisibility(R.id.guardian_notif_idle_title, View.GONE)
            expandedLayout.setViewVisibility(R.id.guardian_notif_manual_on_title, View.VISIBLE)
            expandedLayout.setViewVisibility(R.id.guardian_notif_automatic_on_title, View.GONE)
            expandedLayout.setViewVisibility(R.id.guardian_notif_turn_on_button, View.GONE)
            expandedLayout.setViewVisibility(R.id.guardian_notif_turn_off_button, View.VISIBLE)
            expandedLayout.setViewVisibility(R.id.guardian_notif_manual_on_label, View.VISIBLE)
            expandedLayout.setViewVisibility(R.id.guardian_notif_automatic_on_label, View.GONE)
            expandedLayout.setViewVisibility(R.id.guardian_notif_switch_on_manual_button, View.GONE)
            expandedLayout.setViewVisibility(R.id.guardian_notif_switch_on_automatic_button, View.VISIBLE)
            // Show/hide "not supported" label based on game support
            if (MainActivity.userGameAutoModeSupport) {
                expandedLayout.setViewVisibility(R.id.automatic_not_supported_label, View.GONE)
            } else {
                expandedLayout.setViewVisibility(R.id.automatic_not_supported_label, View.VISIBLE)
            }

            val notification = notificationBuilder
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(expandedLayout)
                .build()

            // Reusing id 1001 replaces the posted guardian notification in place instead of adding
            // a second one.
            notificationManager.notify(1001, notification)

            // Notify the stop listener
            service.stopListener?.onStop()
        }

        // Manual started - move to Manual state
        scope.on<GuardianEvent.CaptureRequested> {
            // onManualStarted runs while the machine is still in ManualIdle; the move to Manual
            // happens only after this handler returns its transition.
            val manualState = GuardianState.Manual(components)
            service.onManualStarted(components)
            with(scope) { transitionTo(manualState, Unit) }
        }

        // User cleared failures
        scope.on<GuardianEvent.FailuresClearRequested> { _ ->
            AnalyticsBridge.recordGuardianEvent(
                Guardian.ScreenCaptureRequested(Guardian.GuardianMode.MANUAL)
            )
            val activeNotifications = components.notificationManager.activeNotifications
            // The count is read again after each cancel, and the loop ends only when no
            // notification with id 1002 is listed as active.
            var failureCount = activeNotifications.count { it.id == 1002 }
            var cancelled = false

            // Keep cancelling until no failure notification is active
            while (failureCount > 0) {
                Log.d(service.stateTag(), "Cancelling failure notification. Active count: $failureCount")
                components.notificationManager.cancel(1002)
                failureCount = components.notificationManager.activeNotifications.count { it.id == 1002 }
                cancelled = true
            }
            // PreviousNotificationCancelled is recorded once, however many times the loop ran, and
            // not at all when nothing was active.
            if (cancelled) {
                AnalyticsBridge.recordGuardianEvent(Guardian.PreviousNotificationCancelled)
            }
            with(scope) { transitionTo(GuardianState.FailuresCleared(components)) }
        }

        // Switch to automatic mode
        scope.on<GuardianEvent.ToggleMode> {
            AnalyticsBridge.recordGuardianEvent(Guardian.ToggledToAuto)
            // The overlay is set to BUSY before the checks, so it stays BUSY even when
            // enableAutoMode is off and the machine does not transition.
            components.overlay.updateState(OverlayState.BUSY)
            // Show toast if game doesn't support automatic mode yet
            if (!MainActivity.userGameAutoModeSupport) {
                // The toast depends only on game support, not on enableAutoMode, so it can appear
                // together with the move to Starting.
                Toast.makeText(
                    service.applicationContext,
                    "Your game does not support Automatic mode yet!",
                    Toast.LENGTH_SHORT
                ).show()
            }
            // Check if auto mode is enabled
            if (MainActivity.enableAutoMode) {
                with(scope) { transitionTo(GuardianState.Starting(components)) }
            } else {
                with(scope) { dontTransition() }
            }
        }

        // Stop requested - move to Stopping
        scope.on<GuardianEvent.Stop> {
            // Stop and Pause each record their analytics event tagged with MANUAL mode before
            // choosing the next state.
            AnalyticsBridge.recordGuardianEvent(
                Guardian.Stopped(Guardian.GuardianMode.MANUAL)
            )
            with(scope) { transitionTo(GuardianState.Stopping(components)) }
        }

        // Pause requested - move to Paused
        scope.on<GuardianEvent.Pause> {
            AnalyticsBridge.recordGuardianEvent(
                Guardian.Paused(Guardian.GuardianMode.MANUAL)
            )
            with(scope) { transitionTo(GuardianState.Paused(components)) }
        }
    }
}
