// Stand-in for the Flutter engine (not served by any registry here): an activity that owns a
// Flutter engine. As Flutter's does, it lets the generated registrant attach the plug-ins, and
// gives ActivityAware plug-ins this activity while it lives.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
    flutterEngine.getPlugins().attachToActivity(this);
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  /** Registers the app's plug-ins through io.flutter.plugins.GeneratedPluginRegistrant, if present. */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    try {
      Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
          .getDeclaredMethod("registerWith", FlutterEngine.class)
          .invoke(null, flutterEngine);
    } catch (ReflectiveOperationException e) {
      // Flutter logs and goes on when the registrant is missing.
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // destroy() detaches the plug-ins from this activity before it detaches them from the engine.
    flutterEngine.destroy();
  }
}
