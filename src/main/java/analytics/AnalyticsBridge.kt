/*
 * Forwards analytics calls to Segment, Firebase Analytics and Airship. AnalyticsMethodHandler
 * implements the AnalyticsApi interface and builds the payload each service expects: a JSON object
 * for Segment and a Bundle for Firebase. Each service gets its own try block, so a failure is
 * logged and the remaining services still run. A separate MethodChannel handler only logs the same
 * method names. Native code reports its own events through recordGuardianEvent, where the sealed
 * GuardianEvent hierarchy supplies both the event name suffix and its string parameters.
 */
package analytics

import android.os.Bundle
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorrilix.k2.Application
import com.urbanairship.UAirship
import com.segment.analytics.kotlin.core.platform.plugins.setDeviceToken

import analytics2.AnalyticsPigeon

import io.flutter.plugin.common.MethodChannel

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.serializer

import kotlin.math.min

class AnalyticsBridge {
    /**
     * Every member lives in the companion object, so callers use
     * AnalyticsBridge.recordGuardianEvent or AnalyticsBridge.getMethodCallHandler() without
     * creating an instance.
     */
    companion object {
        /**
         * Each known method name is only logged here and answered with null. Any other name throws
         * IllegalArgumentException inside the handler instead of replying notImplemented.
         */
        private val methodCallHandler = MethodChannel.MethodCallHandler { call, result ->
            when (call.method) {
                "trackEvent" -> {
                    Log.d("AnalyticsUtil", "trackEvent called with params: ${call.arguments}")
                }
                "recordScreen" -> {
                    Log.d("AnalyticsUtil", "recordScreen called with params: ${call.arguments}")
                }
                "setUser" -> {
                    Log.d("AnalyticsUtil", "setUser called with params: ${call.arguments}")
                }
                "setFCMToken" -> {
                    Log.d("AnalyticsUtil", "setFCMToken called with params: ${call.arguments}")
                }
                "setFCMPushPayload" -> {
                    Log.d("AnalyticsUtil", "setFCMPushPayload called with params: ${call.arguments}")
                }

                "handleLogin" -> {
                    Log.d("AnalyticsUtil", "handleLogin called with params: ${call.arguments}")
                }
                "handleLogout" -> {
                    Log.d("AnalyticsUtil", "handleLogout called with params: ${call.arguments}")

                }
                "handleSignup" -> {
                    Log.d("AnalyticsUtil", "handleSignup called with params: ${call.arguments}")
                }
                else -> {
                    throw IllegalArgumentException("Unhandled method call ${call.method}")
                }
            }
            // The reply is sent only after the when finishes normally, so an unknown method throws
            // before any result is sent.
            result.success(null)
        }

        /**
         * Cuts a name to its first 40 characters and returns shorter names unchanged. For example,
         * a 45-character name keeps only characters 0 to 39. trackEvent applies it only to the
         * Firebase name, and Segment gets the full name.
         */
        fun truncateName(name: String): String {
            return if (name.length > 40) {
                name.substring(0, 40)
            } else {
                name
            }
        }

        /**
         * Returns the single handler held in the companion, so every caller registers the same
         * instance.
         */
        fun getMethodCallHandler(): MethodChannel.MethodCallHandler {
            return methodCallHandler
        }

        /**
         * Every Boolean method returns true whatever happens inside it, so the caller cannot tell
         * from the result whether a service call failed. Each service is wrapped separately and
         * its exception is passed to CrashReporter.logException with a description.
         */
        class AnalyticsMethodHandler : AnalyticsPigeon.AnalyticsApi {
            override fun trackEvent(name: String, params: Map<String, Any>?): Boolean {
                try {
                    // Every value is turned into a string with toString(), so numbers and booleans
                    // reach Segment as JSON strings. A null params map gives an empty properties
                    // object.
                    val properties = buildJsonObject {
                        params?.forEach { (key, value) ->
                            put(key, value.toString())
                        }
                    }
                    Application.segmentAnalytics.track(name, properties)
                } catch (e: Exception) {
                    CrashReporter.logException(e, "tracking event on segment")
                }

                try {
                    // The Firebase payload uses the same stringified values as the Segment
                    // payload, but as Bundle strings.
                    val bundle = Bundle()
                    params?.forEach { (key, value) ->
                        bundle.putString(key, value.toString())
                    }
                    // Only the Firebase name is truncated. For example, a 50-character name goes
                    // to Segment whole and to Firebase as its first 40 characters.
                    Application.firebaseAnalytics.logEvent(truncateName(name), bundle)

                } catch (e: Exception) {
                    CrashReporter.logException(e, "tracking event on firebase analytics")
                }
                return true
            }

            /**
             * Sends the screen to Segment and then Airship. The result is true even if either call
             * fails.
             */
            override fun recordScreen(name: String): Boolean {
                try {
                    // screen call with the default properties and category
                    Application.segmentAnalytics.screen(name)
                } catch (e: Exception) {
                    CrashReporter.logException(e, "recording screen on segment")
                }

                try {
                    UAirship.shared().analytics.trackScreen(name)
                } catch (e: Exception) {
                    CrashReporter.logException(e, "recording screen on airship")
                }
                return true
            }

            /**
             * Sends the same id to all three services. Only Segment receives the experiments map,
             * and Airship receives just the id.
             */
            override fun setUser(
                id: String,
                properties: Map<String, Any>?,
                experiments: Map<String, Any>?
            ): Boolean {
                try {
                    // Properties are written first and the "experiments" object second. If
                    // properties also has an "experiments" key, the nested object replaces that
                    // value in the traits. A null experiments map still adds an empty
                    // "experiments" object.
                    val traits = buildJsonObject {
                        properties?.forEach { (key, value) ->
                            put(key, value.toString())
                        }
                        putJsonObject("experiments") {
                            experiments?.forEach { (key, value) ->
                                put(key, value.toString())
                            }
                        }
                    }
                    Application.segmentAnalytics.identify(id, traits)
                } catch (e: Exception) {
                    CrashReporter.logException(e, "recording setUser on segment")
                }

                try {
                    // The user id is set before the properties so they are recorded for this user.
                    // A property named "experiments" is skipped here, and every other value is
                    // sent as its toString() text.
                    Application.firebaseAnalytics.setUserId(id)
                    properties?.forEach { (key, value) ->
                        if (key != "experiments") {
                            Application.firebaseAnalytics.setUserProperty(key, value.toString())
                        }
                    }
                } catch (e: Exception) {
                    CrashReporter.logException(e, "recording setUser on firebase analytics")
                }

                try {
                    // Airship receives only the id, without any of the properties.
                    UAirship.shared().contact.identify(id)
                } catch (e: Exception) {
                    CrashReporter.logException(e, "recording user id on airship")
                }
                return true
            }

            override fun setFCMToken(token: String): Boolean {
                try {
                    // The device token is stored first, so the following "Application Opened"
                    // track call is made after the token is in place. Only Segment is told about
                    // the token.
                    val segment = Application.segmentAnalytics
                    segment.setDeviceToken(token)
                    // track call with the default properties
                    segment.track("Application Opened")
                } catch (e: Exception) {
                    CrashReporter.logException(e, "recording setFCMToken on segment")
                }
                return true
            }

            override fun trackAppOpened(): Boolean {
                try {
                    // Passes null as the parameters, so the event is logged with no parameters.
                    Application.firebaseAnalytics.logEvent("app_opened", null)
                } catch (e: Exception) {
                    CrashReporter.logException(e, "tracking app_opened on firebase analytics")
                }

                return true
            }

            /**
             * Accepts the payload and returns true without sending it to any service.
             */
            override fun setFCMPushPayload(payload: Map<String, Any>): Boolean {
                return true
            }

            override fun handleLogin(method: String): Boolean {
                try {
                    val bundle = Bundle()
                    // The login method is stored under the key "_METHOD". handleSignup uses the
                    // same key so the two events carry matching parameters.
                    bundle.putString("_METHOD", method)
                    Application.firebaseAnalytics.logEvent("login", bundle)
                } catch (e: Exception) {
                    CrashReporter.logException(e, "handling login on firebase analytics")
                }
                return true
            }

            override fun handleLogout(): Boolean {
                try {
                    // Each service is cleared separately, so a failed Segment reset does not stop
                    // Firebase and Airship from being reset.
                    Application.segmentAnalytics.reset()
                } catch (e: Exception) {
                    CrashReporter.logException(e, "handling logout on segment")
                }

                try {
                    // Clears the user id before wiping the stored analytics data, which undoes the
                    // identity set in setUser.
                    Application.firebaseAnalytics.setUserId(null)
                    Application.firebaseAnalytics.resetAnalyticsData()
                } catch (e: Exception) {
                    CrashReporter.logException(e, "handling logout on firebase analytics")
                }

                try {
                    UAirship.shared().contact.reset()
                } catch (e: Exception) {
                    CrashReporter.logException(e, "handling logout on airship")
                }
                return true
            }

            override fun handleSignup(method: String): Boolean {
                try {
                    val bundle = Bundle()
                    bundle.putString("_METHOD", method)
                    Application.firebaseAnalytics.logEvent("sign_up", bundle)
                } catch (e: Exception) {
                    CrashReporter.logException(e, "handling signup on firebase analytics")
                }

                return true
            }

            override fun getAirshipChannelId(): String {
                // Falls back to an empty string when Airship has no channel id, because the
                // interface returns a non-null String.
                return UAirship.shared().channel.id ?: ""
            }
        }

        /**
         * Reports one native event to Segment and Firebase with different name prefixes. Unlike
         * the handler methods, failures go straight to Crashlytics and are also printed to the
         * stack trace log.
         */
        fun recordGuardianEvent(guardianEvent: GuardianEvent) {
            try {
                // The Segment name is not truncated. For example, ResumeFromIdleDialogYes becomes
                // "guardian_resume_from_idle_dialog_yes_tapped", which is 43 characters.
                val name = "guardian_${eventName(guardianEvent)}"
                Application.segmentAnalytics.track(
                    name,
                    guardianEvent.getParams(),
                    Json.serializersModule.serializer<Map<String, String>>()
                )
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log("Exception in recording analytics guardianEvent")
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }

            try {
                // Builds "g_" plus the event name and keeps at most 40 characters. For example,
                // "g_resume_from_idle_dialog_yes_tapped" has 36 characters and is kept whole,
                // while anything over 40 is cut. The same event name is computed twice, once for
                // the text and once for its length.
                val name = "g_${eventName(guardianEvent)}".substring(
                    0,
                    min("g_${eventName(guardianEvent)}".length, 40)
                )
                val bundle = Bundle()
                guardianEvent.getParams().forEach {
                    bundle.putString(it.key, it.value)
                }
                Application.firebaseAnalytics.logEvent(name, bundle)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance()
                    .log("Exception in recording analytics guardianEvent on Firebase")
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }

        /**
         * The when is an expression over a sealed class, so adding a GuardianEvent subclass
         * without a branch here stops the code from compiling. Each branch returns the snake_case
         * suffix that both services use.
         */
        private fun eventName(guardianEvent: GuardianEvent): String {
            return when (guardianEvent) {
                is GuardianEvent.AllowedOverlayPermission -> "allowed_overlay_permission"
                is GuardianEvent.AllowedRecorderPermission -> "allowed_recorder_permission"
                is GuardianEvent.OffFromApp -> "off_from_app"
                is GuardianEvent.OnFromApp -> "on_from_app"
                is GuardianEvent.Paused -> "paused"
                is GuardianEvent.PauseRequestFromNotification -> "pause_request_from_notification"
                is GuardianEvent.RejectedOverlayPermission -> "rejected_overlay_permission"
                is GuardianEvent.RejectedRecorderPermission -> "rejected_recorder_permission"
                is GuardianEvent.ResumeRequestFromNotification -> "resume_request_from_notification"
                is GuardianEvent.ScreenCaptureRequested -> "screen_capture_requested"
                is GuardianEvent.Stopped -> "stopped"
                is GuardianEvent.ToggledToAuto -> "toggled_to_auto"
                is GuardianEvent.ToggledToManual -> "toggled_to_manual"
                is GuardianEvent.UploadDone -> "upload_done"
                is GuardianEvent.UploadStarted -> "upload_started"
                is GuardianEvent.UploadFailed -> "upload_failed"
                is GuardianEvent.NotificationShown -> "notification_shown"
                is GuardianEvent.PreviousNotificationCancelled -> "previous_notification_cancelled"
                is GuardianEvent.OverlayDismissed -> "overlay_dismissed"
                is GuardianEvent.OverlayTapped -> "overlay_tapped"
                is GuardianEvent.OverlayTappedOnStandby -> "overlay_tapped_on_standby"
                is GuardianEvent.ResumeFromIdleDialogYes -> "resume_from_idle_dialog_yes_tapped"
                is GuardianEvent.ResumeFromIdleDialogNo -> "resume_from_idle_dialog_no_tapped"
                is GuardianEvent.AppKilled -> "app_killed"
            }
        }

        sealed class GuardianEvent {
            /**
             * Events without data use this empty map, so they are sent with no parameters.
             * Subclasses that carry a mode, type or flag override it.
             */
            open fun getParams(): Map<String, String> {
                return emptyMap()
            }

            /**
             * Turns the mode into the capitalized label stored under the "mode" parameter, for
             * example AUTO becomes "Auto".
             */
            fun modeName(guardianMode: GuardianMode): String {
                return when (guardianMode) {
                    GuardianMode.AUTO -> "Auto"
                    GuardianMode.MANUAL -> "Manual"
                }
            }

            /**
             * Turns the notification type into the capitalized label stored under the "type"
             * parameter, for example NUDGE becomes "Nudge".
             */
            fun typeName(notificationType: NotificationType): String {
                return when (notificationType) {
                    NotificationType.SUCCESS -> "Success"
                    NotificationType.ERROR -> "Error"
                    NotificationType.NUDGE -> "Nudge"
                }
            }

            enum class NotificationStatus {
                ERROR,
                SUCCESS,
            }

            enum class NotificationType {
                ERROR,
                SUCCESS,
                NUDGE,
            }

            enum class GuardianMode {
                MANUAL,
                AUTO,
            }

            object AllowedOverlayPermission : GuardianEvent()
            object AllowedRecorderPermission : GuardianEvent()
            object OffFromApp : GuardianEvent()
            object OnFromApp : GuardianEvent()


            /**
             * Paused, ScreenCaptureRequested and Stopped each send a single "mode" parameter, for
             * example mapOf("mode" to "Manual").
             */
            class Paused(private val mode: GuardianMode) : GuardianEvent() {
                override fun getParams(): Map<String, String> {
                    return mapOf(
                        MODE to modeName(
                            mode
                        )
                    )
                }
            }

            object PauseRequestFromNotification : GuardianEvent()
            object AppKilled : GuardianEvent()
            object RejectedOverlayPermission : GuardianEvent()
            object RejectedRecorderPermission : GuardianEvent()
            object ResumeRequestFromNotification : GuardianEvent()
            class ScreenCaptureRequested(private val mode: GuardianMode) : GuardianEvent() {
                override fun getParams(): Map<String, String> {
                    return mapOf(
                        MODE to modeName(
                            mode
                        )
                    )
                }
            }

            class Stopped(private val mode: GuardianMode) : GuardianEvent() {
                override fun getParams(): Map<String, String> {
                    return mapOf(
                        MODE to modeName(
                            mode
                        )
                    )
                }
            }

            object ToggledToAuto : GuardianEvent()
            object ToggledToManual : GuardianEvent()

            /**
             * Sends the mode plus the Boolean as a "true" or "false" string under the
             * manually_triggered key.
             */
            class UploadDone(private val mode: GuardianMode, private val autoAnalyzerEnabled: Boolean) : GuardianEvent() {
                override fun getParams(): Map<String, String> {
                    return mapOf(
                        MODE to modeName(
                            mode
                        ),
                        MANUALLY_TRIGGERED to autoAnalyzerEnabled.toString()
                    )
                }
            }

            class UploadStarted(private val mode: GuardianMode, private val enabled: Boolean) :
                GuardianEvent() {
                override fun getParams(): Map<String, String> {
                    return mapOf(
                        MODE to modeName(
                            mode
                        ),
                        MANUALLY_TRIGGERED to enabled.toString()
                    )
                }
            }

            /**
             * Adds the response code as decimal text. For example, a code of 500 with AUTO mode
             * and true gives mode "Auto", manually_triggered "true" and response_code "500".
             */
            class UploadFailed(
                private val mode: GuardianMode,
                private val autoAnalyzerEnabled: Boolean,
                private val responseCode: Int,
            ) : GuardianEvent() {
                override fun getParams(): Map<String, String> {
                    return mapOf(
                        MODE to modeName(
                            mode
                        ),
                        MANUALLY_TRIGGERED to autoAnalyzerEnabled.toString(),
                        RESPONSE_CODE to responseCode.toString(),
                    )
                }
            }

            /**
             * Sends only the type label, for example "Error" for NotificationType.ERROR.
             */
            class NotificationShown(private val type: NotificationType) : GuardianEvent() {
                override fun getParams(): Map<String, String> {
                    return mapOf(
                        TYPE to typeName(
                            type,
                        )
                    )
                }
            }

            object PreviousNotificationCancelled : GuardianEvent()

            object OverlayDismissed : GuardianEvent()

            object OverlayTappedOnStandby : GuardianEvent()

            object OverlayTapped : GuardianEvent()

            /**
             * Both idle-dialog events use the literal key "never_show_again" instead of one of the
             * shared key fields below.
             */
            class ResumeFromIdleDialogYes(private val neverShowAgain: Boolean) : GuardianEvent() {
                override fun getParams(): Map<String, String> {
                    return mapOf(
                        "never_show_again" to neverShowAgain.toString()
                    )
                }
            }

            class ResumeFromIdleDialogNo(private val neverShowAgain: Boolean) : GuardianEvent() {
                override fun getParams(): Map<String, String> {
                    return mapOf(
                        "never_show_again" to neverShowAgain.toString()
                    )
                }
            }
        }

        /**
         * Parameter keys shared by the getParams overrides above. Changing one renames that
         * parameter in both Segment and Firebase for every event that uses it.
         */
        private var RESPONSE_CODE = "response_code"

        private var MANUALLY_TRIGGERED = "manually_triggered"
        private var MODE = "mode"
        private var TYPE = "type"
    }
}
