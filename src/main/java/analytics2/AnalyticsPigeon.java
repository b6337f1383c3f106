/*
 * Bridges Flutter platform-channel messages to a host-side AnalyticsApi implementation. setUp
 * registers one BasicMessageChannel per API method on the given BinaryMessenger, all sharing one
 * codec, or clears every handler when the api is null. Each incoming message is routed to a
 * matching wrap method, which unpacks an argument list, rejects null required arguments, calls the
 * api and replies with a map holding either a "result" or an "error" entry. Failures are turned
 * into plain maps by errorToMap, so the Dart side receives strings rather than an exception.
 */
package analytics2;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

/**
 * Pigeon bindings for messages sent from Flutter to the host platform.
 */
public class AnalyticsPigeon {
  /**
   * Builds the "error" entry from three strings: "message" is toString (class name plus message),
   * "code" is the simple class name, and "details" joins the cause with the full stack trace. With
   * no cause, string concatenation writes "Cause: null".
   */
  private static Map<String, Object> errorToMap(Throwable error) {
    Map<String, Object> errorMap = new HashMap<>();
    errorMap.put("message", error.toString());
    errorMap.put("code", error.getClass().getSimpleName());
    errorMap.put( "details", "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error));
    return errorMap;
  }

  /**
   * Adds nothing to StandardMessageCodec, so arguments and results travel as standard lists, maps,
   * strings and booleans; the single INSTANCE is shared by every channel through getCodec.
   */
  private static class AnalyticsCodec extends StandardMessageCodec {
    public static final AnalyticsCodec INSTANCE = new AnalyticsCodec();
  }

  /**
   * Handler of the AnalyticsAPI messages coming from Flutter.
   */
  public interface AnalyticsApi {

    /**
     * Reached through the channel, id is never null, while attributes and tags are not checked and
     * may arrive as null.
     */
    Boolean setUser(String id, Map<String, Object> attributes, Map<String, Object> tags);

    /**
     * Only name is guaranteed non-null when called from the channel; attributes may be null.
     */
    Boolean trackEvent(String name, Map<String, Object> attributes);

    Boolean trackAppOpened();

    Boolean handleLogin(String method);

    Boolean handleSignup(String method);

    Boolean handleLogout();

    Boolean recordScreen(String screen);

    /**
     * The wrapper rejects a null token before this is called.
     */
    Boolean setFCMToken(String token);

    /**
     * Unlike the attribute maps of setUser and trackEvent, this map is required to be non-null by
     * its wrapper.
     */
    Boolean setFCMPushPayload(Map<String, Object> attributes);

    /** Returns the Airship channel ID. */
    String getAirshipChannelId();

    /** The codec used by AnalyticsAPI. */
    static MessageCodec<Object> getCodec() {
      // Every channel in setUp uses this same instance, so encoding stays consistent across all
      // methods.
      return AnalyticsCodec.INSTANCE;
    }

    /**
     * Sets up an instance of `AnalyticsAPI` to handle messages through the
     * `binaryMessenger`.
     */
    static void setUp(BinaryMessenger binaryMessenger, AnalyticsApi api) {
      // Each channel name must match the name the Dart side sends to exactly, or its messages find
      // no handler here.
      BasicMessageChannel<Object> setUserChannel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.AnalyticsAPI.setUser", getCodec());
      // A null api installs a null handler on each of the ten channels, so calling
      // setUp(messenger, null) detaches a previously registered implementation.
      if (api != null) {
        setUserChannel.setMessageHandler((message, reply) -> wrapSetUser(api, message, reply));
      } else {
        setUserChannel.setMessageHandler(null);
      }
      BasicMessageChannel<Object> trackEventChannel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.AnalyticsAPI.trackEvent", getCodec());
      if (api != null) {
        trackEventChannel.setMessageHandler((message, reply) -> wrapTrackEvent(api, message, reply));
      } else {
        trackEventChannel.setMessageHandler(null);
      }
      BasicMessageChannel<Object> trackAppOpenedChannel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.AnalyticsAPI.trackAppOpened", getCodec());
      if (api != null) {
        trackAppOpenedChannel.setMessageHandler((message, reply) -> wrapTrackAppOpened(api, message, reply));
      } else {
        trackAppOpenedChannel.setMessageHandler(null);
      }
      BasicMessageChannel<Object> handleLoginChannel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.AnalyticsAPI.handleLogin", getCodec());
      if (api != null) {
        handleLoginChannel.setMessageHandler((message, reply) -> wrapHandleLogin(api, message, reply));
      } else {
        handleLoginChannel.setMessageHandler(null);
      }
      BasicMessageChannel<Object> handleSignupChannel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.AnalyticsAPI.handleSignup", getCodec());
      if (api != null) {
        handleSignupChannel.setMessageHandler((message, reply) -> wrapHandleSignup(api, message, reply));
      } else {
        handleSignupChannel.setMessageHandler(null);
      }
      BasicMessageChannel<Object> handleLogoutChannel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.AnalyticsAPI.handleLogout", getCodec());
      if (api != null) {
        handleLogoutChannel.setMessageHandler((message, reply) -> wrapHandleLogout(api, message, reply));
      } else {
        handleLogoutChannel.setMessageHandler(null);
      }
      BasicMessageChannel<Object> recordScreenChannel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.AnalyticsAPI.recordScreen", getCodec());
      if (api != null) {
        recordScreenChannel.setMessageHandler((message, reply) -> wrapRecordScreen(api, message, reply));
      } else {
        recordScreenChannel.setMessageHandler(null);
      }
      BasicMessageChannel<Object> setFCMTokenChannel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.AnalyticsAPI.setFCMToken", getCodec());
      if (api != null) {
        setFCMTokenChannel.setMessageHandler((message, reply) -> wrapSetFCMToken(api, message, reply));
      } else {
        setFCMTokenChannel.setMessageHandler(null);
      }
      BasicMessageChannel<Object> setFCMPushPayloadChannel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.AnalyticsAPI.setFCMPushPayload", getCodec());
      if (api != null) {
        setFCMPushPayloadChannel.setMessageHandler((message, reply) -> wrapSetFCMPushPayload(api, message, reply));
      } else {
        setFCMPushPayloadChannel.setMessageHandler(null);
      }
      // This channel name ends in upper-case "ID", unlike the method name; the Dart side must send
      // to this exact string.
      BasicMessageChannel<Object> getAirshipChannelIdChannel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.AnalyticsAPI.getAirshipChannelID", getCodec());
      if (api != null) {
        getAirshipChannelIdChannel.setMessageHandler((message, reply) -> wrapGetAirshipChannelId(api, message, reply));
      } else {
        getAirshipChannelIdChannel.setMessageHandler(null);
      }
    }
    /**
     * Expects a list [id, attributes, tags]. A message that is not an ArrayList, or a list shorter
     * than three, throws a RuntimeException inside the try and is answered with an error entry
     * instead of crashing the channel.
     */
    private static void wrapSetUser(AnalyticsApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
      Map<String, Object> wrapped = new HashMap<>();
      try {
        ArrayList<Object> args = (ArrayList<Object>) message;
        String idArg = (String) args.get(0);
        // Example: a list [null, {}, {}] throws here and the reply becomes {"error": {"code":
        // "NullPointerException", "message": "java.lang.NullPointerException: idArg unexpectedly
        // null.", ...}}.
        if (idArg == null) {
          throw new NullPointerException("idArg unexpectedly null.");
        }
        // These casts are unchecked, so a map with unexpected value types passes here and only
        // fails, if at all, inside the api.
        @SuppressWarnings("unchecked") Map<String, Object> attributes = (Map<String, Object>) args.get(1);
        @SuppressWarnings("unchecked") Map<String, Object> tags = (Map<String, Object>) args.get(2);
        Boolean output = api.setUser(idArg, attributes, tags);
        // HashMap accepts null, so a null output still yields a "result" key whose value is null,
        // with no "error" key.
        wrapped.put("result", output);
      } catch (Error | RuntimeException exception) {
        // Only Error and RuntimeException are caught; the interface methods declare no checked
        // exceptions, so none can escape from them.
        wrapped.put("error", errorToMap(exception));
      }
      // Sits after the try/catch so exactly one reply is sent on both the success and failure
      // paths.
      reply.reply(wrapped);
    }

    /**
     * Expects [name, attributes]; only name is checked for null, and a short or non-list message
     * ends in an error entry.
     */
    private static void wrapTrackEvent(AnalyticsApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
      Map<String, Object> wrapped = new HashMap<>();
      try {
        ArrayList<Object> args = (ArrayList<Object>) message;
        String nameArg = (String) args.get(0);
        if (nameArg == null) {
          throw new NullPointerException("nameArg unexpectedly null.");
        }
        @SuppressWarnings("unchecked") Map<String, Object> attributes = (Map<String, Object>) args.get(1);
        Boolean output = api.trackEvent(nameArg, attributes);
        wrapped.put("result", output);
      } catch (Error | RuntimeException exception) {
        wrapped.put("error", errorToMap(exception));
      }
      reply.reply(wrapped);
    }

    /**
     * Ignores the message entirely, so any payload, including null, is accepted without a cast.
     */
    private static void wrapTrackAppOpened(AnalyticsApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
      Map<String, Object> wrapped = new HashMap<>();
      try {
        Boolean output = api.trackAppOpened();
        wrapped.put("result", output);
      } catch (Error | RuntimeException exception) {
        wrapped.put("error", errorToMap(exception));
      }
      reply.reply(wrapped);
    }

    /**
     * Expects a one-element list holding the method string; a null method is reported as an error
     * and handleLogin is not called.
     */
    private static void wrapHandleLogin(AnalyticsApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
      Map<String, Object> wrapped = new HashMap<>();
      try {
        ArrayList<Object> args = (ArrayList<Object>) message;
        String methodArg = (String) args.get(0);
        if (methodArg == null) {
          throw new NullPointerException("methodArg unexpectedly null.");
        }
        Boolean output = api.handleLogin(methodArg);
        wrapped.put("result", output);
      } catch (Error | RuntimeException exception) {
        wrapped.put("error", errorToMap(exception));
      }
      reply.reply(wrapped);
    }

    /**
     * Same shape as the login wrapper: a one-element list with a required method string.
     */
    private static void wrapHandleSignup(AnalyticsApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
      Map<String, Object> wrapped = new HashMap<>();
      try {
        ArrayList<Object> args = (ArrayList<Object>) message;
        String methodArg = (String) args.get(0);
        if (methodArg == null) {
          throw new NullPointerException("methodArg unexpectedly null.");
        }
        Boolean output = api.handleSignup(methodArg);
        wrapped.put("result", output);
      } catch (Error | RuntimeException exception) {
        wrapped.put("error", errorToMap(exception));
      }
      reply.reply(wrapped);
    }

    /**
     * Like trackAppOpened, the message is never read.
     */
    private static void wrapHandleLogout(AnalyticsApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
      Map<String, Object> wrapped = new HashMap<>();
      try {
        Boolean output = api.handleLogout();
        wrapped.put("result", output);
      } catch (Error | RuntimeException exception) {
        wrapped.put("error", errorToMap(exception));
      }
      reply.reply(wrapped);
    }

    /**
     * Expects [screen]; a null screen is reported through the error entry before recordScreen is
     * called.
     */
    private static void wrapRecordScreen(AnalyticsApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
      Map<String, Object> wrapped = new HashMap<>();
      try {
        ArrayList<Object> args = (ArrayList<Object>) message;
        String screenArg = (String) args.get(0);
        if (screenArg == null) {
          throw new NullPointerException("nameArg unexpectedly null.");
        }
        Boolean output = api.recordScreen(screenArg);
        wrapped.put("result", output);
      } catch (Error | RuntimeException exception) {
        wrapped.put("error", errorToMap(exception));
      }
      reply.reply(wrapped);
    }

    /**
     * Expects [token]; the token must be non-null before the api sees it.
     */
    private static void wrapSetFCMToken(AnalyticsApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
      Map<String, Object> wrapped = new HashMap<>();
      try {
        ArrayList<Object> args = (ArrayList<Object>) message;
        String tokenArg = (String) args.get(0);
        if (tokenArg == null) {
          throw new NullPointerException("tokenArg unexpectedly null.");
        }
        Boolean output = api.setFCMToken(tokenArg);
        wrapped.put("result", output);
      } catch (Error | RuntimeException exception) {
        wrapped.put("error", errorToMap(exception));
      }
      reply.reply(wrapped);
    }

    private static void wrapSetFCMPushPayload(AnalyticsApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
      Map<String, Object> wrapped = new HashMap<>();
      try {
        ArrayList<Object> args = (ArrayList<Object>) message;
        // The cast to Map is unchecked, so a non-map element throws ClassCastException here and a
        // map with unexpected value types passes through.
        Map<String, Object> payloadArg = (Map<String, Object>) args.get(0);
        if (payloadArg == null) {
          throw new NullPointerException("payloadArg unexpectedly null.");
        }
        Boolean output = api.setFCMPushPayload(payloadArg);
        wrapped.put("result", output);
      } catch (Error | RuntimeException exception) {
        wrapped.put("error", errorToMap(exception));
      }
      reply.reply(wrapped);
    }

    /**
     * Takes no arguments; the api's String, which may be null, is sent back as the "result" value.
     */
    private static void wrapGetAirshipChannelId(AnalyticsApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
      Map<String, Object> wrapped = new HashMap<>();
      try {
        String output = api.getAirshipChannelId();
        wrapped.put("result", output);
      } catch (Error | RuntimeException exception) {
        wrapped.put("error", errorToMap(exception));
      }
      reply.reply(wrapped);
    }
  }
}
