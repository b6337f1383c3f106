// Stands in for the Flutter embedding's DartExecutor (io.flutter.embedding.engine.dart), which is
// not served. There is no Dart VM: the engine's messenger joins two in-process sides, the host's
// (getBinaryMessenger) and a Dart-side stand-in (getDartMessenger) that tests and the start
// example drive. A message sent on one side reaches the handler the other side set for the
// channel, and its reply comes back to the sender; with no handler the reply is empty.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DartExecutor {
    private final Map<String, BinaryMessenger.BinaryMessageHandler> hostHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessenger.BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final BinaryMessenger hostSide = new Side(hostHandlers, dartHandlers);
    private final BinaryMessenger dartSide = new Side(dartHandlers, hostHandlers);
    private DartEntrypoint entrypoint;

    public BinaryMessenger getBinaryMessenger() {
        return hostSide;
    }

    /** The Dart side's end of the messenger. */
    public BinaryMessenger getDartMessenger() {
        return dartSide;
    }

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        // The entrypoint is only recorded, and a later call replaces it, while Flutter's executor
        // runs it and ignores a second call with a warning.
        entrypoint = dartEntrypoint;
    }

    /** The engine is gone: the handlers of both sides are dropped, so messages get empty replies. */
    public void onDetachedFromJNI() {
        hostHandlers.clear();
        dartHandlers.clear();
    }

    /** The entrypoint this executor runs, or null before one is executed. */
    public DartEntrypoint getDartEntrypoint() {
        return entrypoint;
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }

    private static final class Side implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> own;
        private final Map<String, BinaryMessageHandler> other;

        Side(Map<String, BinaryMessageHandler> own, Map<String, BinaryMessageHandler> other) {
            this.own = own;
            this.other = other;
        }

        @Override
        public void send(String channel, ByteBuffer message) {
            send(channel, message, null);
        }

        /** The message is the sender's bytes up to its position, as the embedding sends them. */
        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            // Delivery and the reply happen synchronously on the caller's thread, while Flutter's
            // messenger delivers them asynchronously.
            BinaryMessageHandler handler = other.get(channel);
            AtomicBoolean replied = new AtomicBoolean();
            BinaryReply reply = bytes -> {
                if (replied.getAndSet(true)) throw new IllegalStateException("Reply already submitted");
                if (callback != null) callback.reply(copy(bytes));
            };
            if (handler == null) {
                reply.reply(null);
                return;
            }
            // An exception thrown by the handler reaches the sender here, while Flutter's
            // messenger logs it and sends an empty reply.
            handler.onMessage(copy(message), reply);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) own.remove(channel);
            else own.put(channel, handler);
        }

        private static ByteBuffer copy(ByteBuffer message) {
            if (message == null) return null;
            ByteBuffer source = message.duplicate();
            source.flip();
            ByteBuffer delivered = ByteBuffer.allocateDirect(source.remaining());
            delivered.put(source);
            delivered.flip();
            return delivered.order(ByteOrder.LITTLE_ENDIAN);
        }
    }
}
