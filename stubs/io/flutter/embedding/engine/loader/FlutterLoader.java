// Stands in for the Flutter embedding's FlutterLoader (io.flutter.embedding.engine.loader), which
// is not served: names the assets folder of the app bundle.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
