// Stands in for the Flutter embedding's StandardMethodCodec (io.flutter.plugin.common), which is
// not served. A method call is the method name then its arguments; a reply envelope is 0 then the
// result, or 1 then the error code, message and details, all in the StandardMessageCodec format.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    /**
     * Flutter's StandardMethodCodec takes the message codec in its constructor, so custom types
     * can be carried; this stub always uses its own plain one.
     */
    private final Writer codec = new Writer();

    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        return codec.encode(methodCall.method, methodCall.arguments);
    }

    public MethodCall decodeMethodCall(ByteBuffer methodCall) {
        methodCall.order(ByteOrder.LITTLE_ENDIAN);
        Object method = codec.read(methodCall);
        Object arguments = codec.read(methodCall);
        if (!(method instanceof String) || methodCall.hasRemaining()) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        return new MethodCall((String) method, arguments);
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return codec.encode((byte) 0, result);
    }

    /**
     * Flutter also has encodeErrorEnvelopeWithStacktrace, adding a fourth stack-trace field; this
     * stub has no such method.
     */
    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return codec.encode((byte) 1, errorCode, errorMessage, errorDetails);
    }

    /** Returns the result of a success envelope, or throws FlutterException for an error one. */
    public Object decodeEnvelope(ByteBuffer envelope) {
        envelope.order(ByteOrder.LITTLE_ENDIAN);
        byte flag = envelope.get();
        if (flag == 0) {
            Object result = codec.read(envelope);
            if (!envelope.hasRemaining()) return result;
        } else if (flag == 1) {
            Object code = codec.read(envelope);
            Object message = codec.read(envelope);
            Object details = codec.read(envelope);
            if (code instanceof String && (message == null || message instanceof String) && !envelope.hasRemaining()) {
                throw new FlutterException((String) code, (String) message, details);
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }

    private static final class Writer extends StandardMessageCodec {
        ByteBuffer encode(Object... values) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int start = 0;
            if (values.length > 0 && values[0] instanceof Byte) {
                stream.write((Byte) values[0]);
                start = 1;
            }
            for (int i = start; i < values.length; i++) writeValue(stream, values[i]);
            ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
            buffer.put(stream.toByteArray());
            return buffer;
        }

        Object read(ByteBuffer buffer) {
            return readValue(buffer);
        }
    }
}
