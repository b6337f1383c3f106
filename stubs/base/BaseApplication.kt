// Stand-in for the Flutter embedding's application base (io.flutter.app.FlutterApplication): the
// embedding can't be had here, and the app's Application only needs a plain android.app.Application.
package base

/**
 * Adds nothing to android.app.Application, unlike FlutterApplication, whose onCreate starts the
 * initialization of the Flutter loader.
 */
open class BaseApplication : android.app.Application()
