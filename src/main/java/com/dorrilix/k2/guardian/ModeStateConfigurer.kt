/*
 * Wires the Paused state by binding six event types, each to a new handler built around the same
 * builder scope. The handlers use that scope to call transitionTo or dontTransition on Paused.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Configures Paused state transitions.
 * Delegates to individual event handlers.
 */
internal object ModeStateConfigurer : (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Paused>) -> Unit {

    /**
     * Runs once per state definition. Every handler here except ModeSelectionHandler calls
     * dontTransition, so ToggleMode is the only registered way out of Paused.
     */
    override fun invoke(scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Paused>) {
        scope.on(StateMachine.Matcher.any(GuardianEvent.ToggleMode::class.java), ModeSelectionHandler(scope))
        scope.on(StateMachine.Matcher.any(GuardianEvent.SettingsUpdated::class.java), SettingsUpdateHandler(scope))
        scope.on(StateMachine.Matcher.any(GuardianEvent.ResetRequested::class.java), ResetStateHandler(scope))
        scope.on(StateMachine.Matcher.any(GuardianEvent.Stop::class.java), StopHandler(scope))
        scope.on(StateMachine.Matcher.any(GuardianEvent.ClearRequested::class.java), ClearHandler(scope))
        scope.on(StateMachine.Matcher.any(GuardianEvent.ParamUpdated::class.java), ParamUpdateHandler(scope))
    }
}
