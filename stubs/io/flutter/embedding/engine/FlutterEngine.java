// Stands in for the Flutter embedding's FlutterEngine (io.flutter.embedding.engine), which is not
// served: a plain engine with no renderer, holding its DartExecutor and lifecycle channel until it
// is destroyed.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final LifecycleChannel lifecycleChannel = new LifecycleChannel(dartExecutor.getBinaryMessenger());

    /**
     * The context is ignored, while Flutter's engine uses it to load and attach its native
     * library.
     */
    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public LifecycleChannel getLifecycleChannel() {
        return lifecycleChannel;
    }

    /** Ends the engine: its messenger delivers nothing more, either way. */
    public void destroy() {
        dartExecutor.onDetachedFromJNI();
    }
}
