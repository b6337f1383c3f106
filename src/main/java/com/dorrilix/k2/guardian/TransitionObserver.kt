package com.dorrilix.k2.guardian

import android.util.Log
import android.view.View

import analytics.FloatingOverlay
import androidx.core.app.NotificationCompat
import com.dorrilix.k2.MainActivity
import com.dorrilix.k2.prod.R
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

class TransitionObserver(
    private val service: GuardianService
) : (StateMachine.Transition<GuardianState, GuardianEvent, Unit>) -> Unit {

    override fun invoke(transition: StateMachine.Transition<GuardianState, GuardianEvent, Unit>) {
        onTransition(transition)
    }

    /**
     * Anything that isn't a Valid transition is ignored, including the log line.
     */
    private fun onTransition(transition: StateMachine.Transition<GuardianState, GuardianEvent, Unit>) {
        (transition as? StateMachine.Transition.Valid)?.let { valid ->
            val fromState = valid.fromState as GuardianState
            val toState = valid.toState as GuardianState
            Log.d(GuardianService.TAG, "Transitioned from ${fromState.javaClass.simpleName} to ${toState.javaClass.simpleName} by event ${transition.event.javaClass.simpleName}")
            // States are compared by simple class name. A change between two instances of the same
            // state class, such as Active to Active with new components, counts as no change and
            // does nothing beyond the log.
            val stateChanged = toState.javaClass.simpleName != fromState.javaClass.simpleName
            if (stateChanged) {
                // Finish, Foreground and Destroyed all tell the off listener. Nothing happens if
                // offListener is null.
                if (toState is GuardianState.Finish || toState is GuardianState.Foreground || toState is GuardianState.Destroyed) {
                    service.offListener?.onOff()
                } else {
                    // A change into a state that isn't watching posts the idle notification, with
                    // Retry after a failed start, and idles the overlay. Other states are only
                    // logged.
                    if (toState is GuardianState.Confirming || toState is GuardianState.Paused || toState is GuardianState.Stopping) {
                        toState.components.notificationManager.run {
                            // The fixed ID 1001 means each post replaces the previous notification
                            // with that ID instead of adding another.
                            notify(
                                1001, NotificationCompat.Builder(service, "imbr_guardian_silent").run {
                                    // Set the small icon
                                    setSmallIcon(R.drawable.ic_notification_logo)
                                    // Set the notification style
                                    setStyle(NotificationCompat.DecoratedCustomViewStyle())
                                    // Set the custom layout as the content view
                                    setCustomContentView(service.notificationLayoutSmall.apply {
                                        // Only the idle title shows in the small layout.
                                        setViewVisibility(R.id.guardian_notif_idle_title, View.VISIBLE)
                                        setViewVisibility(
                                            R.id.guardian_notif_manual_on_title,
                                            View.GONE
                                        )
                                        setViewVisibility(
                                            R.id.guardian_notif_automatic_on_title,
                                            View.GONE
                                        )
                                    }).setCustomBigContentView(
                                        service.notificationLayoutExpanded.apply {
                                            // The expanded layout repeats the small layout's title
                                            // settings so the two views agree.
                                            setViewVisibility(R.id.guardian_notif_idle_title, View.VISIBLE)
                                            setViewVisibility(
                                                R.id.guardian_notif_manual_on_title,
                                                View.GONE
                                            )
                                            setViewVisibility(
                                                R.id.guardian_notif_automatic_on_title,
                                                View.GONE
                                            )
                                            // Of the action buttons, only turn-on stays visible.
                                            // Turn-off, both labels and both switch buttons are
                                            // hidden.
                                            setViewVisibility(
                                                R.id.guardian_notif_turn_on_button,
                                                View.VISIBLE
                                            )
                                            setViewVisibility(
                                                R.id.guardian_notif_turn_off_button,
                                                View.GONE
                                            )
                                            setViewVisibility(
                                                R.id.guardian_notif_manual_on_label,
                                                View.GONE
                                            )
                                            setViewVisibility(
                                                R.id.guardian_notif_automatic_on_label,
                                                View.GONE
                                            )
                                            setViewVisibility(
                                                R.id.guardian_notif_switch_on_manual_button,
                                                View.GONE
                                            )
                                            setViewVisibility(
                                                R.id.guardian_notif_switch_on_automatic_button,
                                                View.GONE
                                            )
                                            // The "not supported" label is visible only when
                                            // MainActivity.userGameAutoModeSupport is false.
                                            if (MainActivity.userGameAutoModeSupport) {
                                                setViewVisibility(
                                                    R.id.automatic_not_supported_label,
                                                    View.GONE
                                                )
                                            } else {
                                                setViewVisibility(
                                                    R.id.automatic_not_supported_label,
                                                    View.VISIBLE
                                                )
                                            }
                                        }
                                    ).apply { if (transition.event is GuardianEvent.StartFailed) addAction(service.createRetryAction()) }.build()
                                }
                            )
                        }
                        toState.components.overlay.updateState(FloatingOverlay.Companion.OverlayState.IDLE)
                        // This runs after the notification is posted and is skipped when
                        // pauseListener is null.
                        service.pauseListener?.onPause()
                    }
                }
            }
        }
    }

}
