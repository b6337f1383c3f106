// Stands in for the Flutter embedding's StandardMessageCodec (io.flutter.plugin.common), which is
// not served. Writes the standard binary format: one type byte per value, little-endian numbers,
// sizes in 1, 3 or 5 bytes, and numbers and typed lists aligned to their element size.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, BIGINT = 5,
            DOUBLE = 6, STRING = 7, BYTE_ARRAY = 8, INT_ARRAY = 9, LONG_ARRAY = 10,
            DOUBLE_ARRAY = 11, LIST = 12, MAP = 13, FLOAT_ARRAY = 14;

    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeValue(stream, message);
        ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
        buffer.put(stream.toByteArray());
        return buffer;
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) return null;
        // Flutter's codec uses the platform's native byte order for reading and writing; this stub
        // always uses little-endian.
        message.order(ByteOrder.LITTLE_ENDIAN);
        Object value = readValue(message);
        if (message.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
        return value;
    }

    protected void writeValue(ByteArrayOutputStream stream, Object value) {
        if (value == null) {
            stream.write(NULL);
        } else if (value instanceof Boolean) {
            stream.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Number) {
            if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                stream.write(INT);
                writeInt(stream, ((Number) value).intValue());
            } else if (value instanceof Long) {
                stream.write(LONG);
                writeLong(stream, (Long) value);
            } else if (value instanceof Float || value instanceof Double) {
                stream.write(DOUBLE);
                align(stream, 8);
                writeLong(stream, Double.doubleToLongBits(((Number) value).doubleValue()));
            } else if (value instanceof BigInteger) {
                stream.write(BIGINT);
                writeBytes(stream, ((BigInteger) value).toString(16).getBytes(StandardCharsets.UTF_8));
            } else {
                throw new IllegalArgumentException("Unsupported Number type: " + value.getClass());
            }
        } else if (value instanceof CharSequence) {
            stream.write(STRING);
            writeBytes(stream, value.toString().getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            stream.write(BYTE_ARRAY);
            writeBytes(stream, (byte[]) value);
        } else if (value instanceof int[]) {
            int[] array = (int[]) value;
            stream.write(INT_ARRAY);
            writeSize(stream, array.length);
            align(stream, 4);
            for (int n : array) writeInt(stream, n);
        } else if (value instanceof long[]) {
            long[] array = (long[]) value;
            stream.write(LONG_ARRAY);
            writeSize(stream, array.length);
            align(stream, 8);
            for (long n : array) writeLong(stream, n);
        } else if (value instanceof double[]) {
            double[] array = (double[]) value;
            stream.write(DOUBLE_ARRAY);
            writeSize(stream, array.length);
            align(stream, 8);
            for (double d : array) writeLong(stream, Double.doubleToLongBits(d));
        } else if (value instanceof float[]) {
            float[] array = (float[]) value;
            stream.write(FLOAT_ARRAY);
            writeSize(stream, array.length);
            align(stream, 4);
            for (float f : array) writeInt(stream, Float.floatToIntBits(f));
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            stream.write(LIST);
            writeSize(stream, list.size());
            for (Object o : list) writeValue(stream, o);
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            stream.write(MAP);
            writeSize(stream, map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeValue(stream, entry.getKey());
                writeValue(stream, entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    /**
     * Flutter splits this into readValue and a protected readValueOfType(type, buffer) that
     * subclasses override for custom type bytes; this stub has no readValueOfType, so only
     * readValue can be overridden.
     */
    protected Object readValue(ByteBuffer buffer) {
        if (!buffer.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
        byte type = buffer.get();
        switch (type) {
            case NULL: return null;
            case TRUE: return true;
            case FALSE: return false;
            case INT: return buffer.getInt();
            case LONG: return buffer.getLong();
            case BIGINT: return new BigInteger(new String(readBytes(buffer), StandardCharsets.UTF_8), 16);
            case DOUBLE: align(buffer, 8); return buffer.getDouble();
            case STRING: return new String(readBytes(buffer), StandardCharsets.UTF_8);
            case BYTE_ARRAY: return readBytes(buffer);
            case INT_ARRAY: {
                int[] array = new int[readSize(buffer)];
                align(buffer, 4);
                for (int i = 0; i < array.length; i++) array[i] = buffer.getInt();
                return array;
            }
            case LONG_ARRAY: {
                long[] array = new long[readSize(buffer)];
                align(buffer, 8);
                for (int i = 0; i < array.length; i++) array[i] = buffer.getLong();
                return array;
            }
            case DOUBLE_ARRAY: {
                double[] array = new double[readSize(buffer)];
                align(buffer, 8);
                for (int i = 0; i < array.length; i++) array[i] = buffer.getDouble();
                return array;
            }
            case FLOAT_ARRAY: {
                float[] array = new float[readSize(buffer)];
                align(buffer, 4);
                for (int i = 0; i < array.length; i++) array[i] = buffer.getFloat();
                return array;
            }
            case LIST: {
                int size = readSize(buffer);
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) list.add(readValue(buffer));
                return list;
            }
            case MAP: {
                int size = readSize(buffer);
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) map.put(readValue(buffer), readValue(buffer));
                return map;
            }
            default: throw new IllegalArgumentException("Message corrupted");
        }
    }

    /** Sizes below 254 take one byte; up to 0xffff a 254 marker and two bytes; else 255 and four. */
    protected static void writeSize(ByteArrayOutputStream stream, int size) {
        if (size < 254) {
            stream.write(size);
        } else if (size <= 0xffff) {
            stream.write(254);
            stream.write(size);
            stream.write(size >>> 8);
        } else {
            stream.write(255);
            writeInt(stream, size);
        }
    }

    protected static int readSize(ByteBuffer buffer) {
        // Flutter first checks for remaining bytes and throws IllegalArgumentException("Message
        // corrupted"); this stub lets an empty buffer throw BufferUnderflowException.
        int value = buffer.get() & 0xff;
        if (value < 254) return value;
        if (value == 254) return buffer.getChar();
        return buffer.getInt();
    }

    /**
     * Flutter exposes writeInt, writeLong, writeBytes, readBytes and the alignment helpers as
     * protected static methods for subclasses, along with writeChar, writeFloat and writeDouble;
     * here they are private or absent.
     */
    private static void writeInt(ByteArrayOutputStream stream, int value) {
        for (int shift = 0; shift < 32; shift += 8) stream.write(value >>> shift);
    }

    private static void writeLong(ByteArrayOutputStream stream, long value) {
        for (int shift = 0; shift < 64; shift += 8) stream.write((int) (value >>> shift));
    }

    private static void writeBytes(ByteArrayOutputStream stream, byte[] bytes) {
        writeSize(stream, bytes.length);
        stream.write(bytes, 0, bytes.length);
    }

    private static byte[] readBytes(ByteBuffer buffer) {
        byte[] bytes = new byte[readSize(buffer)];
        buffer.get(bytes);
        return bytes;
    }

    private static void align(ByteArrayOutputStream stream, int alignment) {
        int mod = stream.size() % alignment;
        if (mod != 0) for (int i = 0; i < alignment - mod; i++) stream.write(0);
    }

    private static void align(ByteBuffer buffer, int alignment) {
        int mod = buffer.position() % alignment;
        if (mod != 0) buffer.position(buffer.position() + alignment - mod);
    }
}
