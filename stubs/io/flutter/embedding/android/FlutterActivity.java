// Stands in for the Flutter embedding's FlutterActivity (io.flutter.embedding.android), which is
// not served: a plain Activity that on create takes its engine from provideFlutterEngine (or makes
// one running "main") and hands it to configureFlutterEngine; on destroy it destroys the engine if
// shouldDestroyEngineWithHost says so (by default only one it made itself). Nothing is drawn.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;
    private boolean engineFromHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = provideFlutterEngine(this);
        engineFromHost = flutterEngine != null;
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this);
            flutterEngine.getDartExecutor().executeDartEntrypoint(new DartExecutor.DartEntrypoint(
                    FlutterInjector.instance().flutterLoader().findAppBundlePath(), "main"));
        }
        // No lifecycle state is ever sent to the engine afterward, while Flutter's activity
        // reports resumed, paused and the rest on its lifecycle channel.
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shouldDestroyEngineWithHost()) flutterEngine.destroy();
    }

    public boolean shouldDestroyEngineWithHost() {
        return !engineFromHost;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only calls super, while Flutter's activity also hands the result to the plugins attached
        // to its engine.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
