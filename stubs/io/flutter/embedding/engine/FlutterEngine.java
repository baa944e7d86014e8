// Stand-in for the Flutter engine (not served by any registry here): one engine with its messenger,
// plug-ins and platform views. The host keeps the live engines so that Dart's part can be played
// in the engine of a given component.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
  private static final List<FlutterEngine> liveEngines = new ArrayList<>();

  private final Context context;
  private final DartExecutor dartExecutor = new DartExecutor();
  private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
  private final NavigationChannel navigationChannel = new NavigationChannel(dartExecutor);
  private final PluginRegistry plugins;

  public FlutterEngine(Context context) {
    this.context = context;
    // Flutter's engine registers the generated plug-ins here by default; this one starts with
    // none.
    plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(
        context.getApplicationContext(), dartExecutor, platformViewRegistry));
    liveEngines.add(this);
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }

  public NavigationChannel getNavigationChannel() {
    return navigationChannel;
  }

  public PlatformViewRegistry getPlatformViewRegistry() {
    return platformViewRegistry;
  }

  /** The component (activity or service) that made this engine. */
  public Context getContext() {
    return context;
  }

  public void destroy() {
    plugins.removeAll();
    liveEngines.remove(this);
  }

  /** Host side: the engines made and not yet destroyed, oldest first. */
  public static List<FlutterEngine> getLiveEngines() {
    return new ArrayList<>(liveEngines);
  }
}
