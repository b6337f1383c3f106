/*
 * Handles Started while in Starting by putting the app into automatic mode. It switches the
 * floating overlay to the auto-mode look and shows it. It posts the silent Guardian notification
 * with both layouts set up for automatic mode. It records when capture began and tells any start
 * listener. It then moves to AutoRunning with the same components.
 */
package com.dorrilix.k2.guardian

import android.view.View
import androidx.core.app.NotificationCompat
import analytics.FloatingOverlay
import cc.GuardianEvent
import cc.GuardianState
import com.dorrilix.k2.MainActivity
import com.dorrilix.k2.prod.R
import com.tinder.StateMachine

internal class AutoModeHandler(
    private val service: GuardianService,
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Starting>
) :
    (GuardianState.Starting, GuardianEvent.Started) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        state: GuardianState.Starting,
        event: GuardianEvent.Started
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        state.components.overlay.run {
            updateState(FloatingOverlay.Companion.OverlayState.AUTO_MODE)
            show()
        }
        // Uses notification id 1001 on the silent channel. The with block returns the builder from
        // setCustomContentView, so the expanded view is chained onto that same builder before
        // build.
        state.components.notificationManager.notify(1001, with(
            NotificationCompat.Builder(service, "imbr_guardian_silent")
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
        ) {
            setCustomContentView(
                service.notificationLayoutSmall.apply {
                    setViewVisibility(R.id.guardian_notif_idle_title, View.GONE)
                    setViewVisibility(
                        R.id.guardian_notif_manual_on_title, View.GONE
                    )
                    setViewVisibility(
                        R.id.guardian_notif_automatic_on_title, View.VISIBLE
                    )
                }
            )
        }
            .setCustomBigContentView(service.notificationLayoutExpanded.apply {
                setViewVisibility(R.id.guardian_notif_idle_title, View.GONE)
                setViewVisibility(R.id.guardian_notif_manual_on_title, View.GONE)
                setViewVisibility(R.id.guardian_notif_automatic_on_title, View.VISIBLE)
                // Automatic mode is on, so the expanded view offers turn-off and switch-to-manual
                // and hides their counterparts.
                setViewVisibility(R.id.guardian_notif_turn_on_button, View.GONE)
                setViewVisibility(R.id.guardian_notif_turn_off_button, View.VISIBLE)
                setViewVisibility(R.id.guardian_notif_manual_on_label, View.GONE)
                setViewVisibility(R.id.guardian_notif_automatic_on_label, View.VISIBLE)
                setViewVisibility(R.id.guardian_notif_switch_on_manual_button, View.VISIBLE)
                setViewVisibility(R.id.guardian_notif_switch_on_automatic_button, View.GONE)
                setViewVisibility(
                    R.id.automatic_not_supported_label,
                    when (MainActivity.userGameAutoModeSupport) {
                        true -> View.GONE
                        else -> View.VISIBLE
                    }
                )
            })
            .build())
        // This stamp is set after the notification is posted and before the listener runs.
        service.captureStartedAt = System.currentTimeMillis()
        // The app hears that auto mode has started, as ManualIdle tells it of manual mode.
        service.startListener?.onStart()
        // Entering AutoRunning runs that state's onEnter handler. In landscape, that handler asks
        // for the first image.
        return with(scope) { state.transitionTo(GuardianState.AutoRunning(state.components)) }
    }
}
