package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import fsm.GuardianEvent
import fsm.GuardianState
import statemachine.StateMachine

/**
 * OverlayNeeded state configuration.
 */
internal class OverlayNeededStateConfig(
    private val service: GuardianService
) {
    fun configureState(builder: StateMachine.Config<GuardianState, GuardianEvent, Unit>.StateBuilder<GuardianState.OverlayNeeded>) {
        builder.onEnter(OverlayNeededNotificationHandler(service))

        builder.on<GuardianEvent.OverlayChecked>(OverlayCheckHandler(service, builder))

        // Shard captured while overlay not available - show overlay and move to the matching state
        builder.on<GuardianEvent.ShardCaptured> {
            AnalyticsBridge.logger.recordGuardianEvent(AnalyticsBridge.Event.Guardian.ShardWithoutOverlay)
            // The overlay is shown before moving on, so the state chosen next starts with it on
            // screen.
            components.overlay.showOverlay()
            with(builder) { moveTo(service.createStateFor(components)) }
        }

        // User explicitly rejected overlay permission
        builder.on<GuardianEvent.OverlayRejected> {
            AnalyticsBridge.logger.recordGuardianEvent(AnalyticsBridge.Event.Guardian.RejectedOverlayPermission)
            // A rejection is only recorded; the machine remains in OverlayNeeded.
            with(builder) { stay() }
        }
    }
}
