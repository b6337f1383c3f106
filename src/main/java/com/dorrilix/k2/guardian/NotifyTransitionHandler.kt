package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import guardianmodel.GuardianEvent
import guardianmodel.GuardianState
import results.UnitResult
import statemachine.StateMachine
import kotlin.jvm.internal.Lambda
import functions.TwoArgFunction

/**
 * Handles Notify in Foreground. It logs that recorder permission was allowed, sizes the recorder
 * from the event, then moves to Idle.
 */
internal class NotifyTransitionHandler(
    private val service: GuardianService,
    private val stateBuilder: StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Foreground>
) : Lambda<StateMachine.Transition.Goto.Result<GuardianState, UnitResult>>(2),
    TwoArgFunction<GuardianState.Foreground, GuardianEvent.Notify, StateMachine.Transition.Goto.Result<GuardianState, UnitResult>> {
    override fun invoke(
        state: GuardianState.Foreground,
        event: GuardianEvent.Notify
    ): StateMachine.Transition.Goto.Result<GuardianState, UnitResult> {
        AnalyticsBridge.logger.recordGuardianEvent(
            AnalyticsBridge.GuardianLogger.GuardianEvent.AllowedRecorderPermission
        )
        // The size is set before the transition is built, so the recorder already holds it once
        // Idle is reached.
        GuardianService.getRecorder(service).setSize(event.first, event.second)
        return stateBuilder.transitionTo(state, GuardianState.Idle)
    }
}
