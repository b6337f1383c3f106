package com.dorrilix.k2.guardian

import android.util.DisplayMetrics

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles Notify in Foreground. It logs that recorder permission was allowed, sizes the recorder
 * from the event, then moves to Created.
 */
internal class NotifyTransitionHandler(
    private val service: GuardianService,
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Foreground>
) : (GuardianState.Foreground, GuardianEvent.Notify) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(
        state: GuardianState.Foreground,
        event: GuardianEvent.Notify
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(
            Guardian.AllowedRecorderPermission
        )
        // The size is set before the transition is built, so the recorder already holds it once
        // Created is reached.
        service.screenCapture.updateDisplayMetrics(DisplayMetrics().apply {
            setTo(service.resources.displayMetrics)
            widthPixels = event.first
            heightPixels = event.second
        })
        return with(scope) { state.transitionTo(GuardianState.Created) }
    }
}
