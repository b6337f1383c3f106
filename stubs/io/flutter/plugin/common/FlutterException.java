// Stands in for the Flutter embedding's FlutterException (io.flutter.plugin.common), which is not
// served: an error envelope decoded by StandardMethodCodec.
package io.flutter.plugin.common;

public class FlutterException extends RuntimeException {
    public final String code;
    public final Object details;

    FlutterException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
