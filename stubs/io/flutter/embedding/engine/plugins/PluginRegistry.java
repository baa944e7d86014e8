// Stand-in for the Flutter engine (not served by any registry here): the plug-ins of one engine.
// Like Flutter's, it attaches each plug-in class once, and gives ActivityAware plug-ins the activity.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PluginRegistry {
  private final FlutterPlugin.FlutterPluginBinding binding;
  private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
  private ActivityPluginBinding activityBinding;

  public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
    this.binding = binding;
  }

  /** Attaches the plug-in unless one of its class is already attached. */
  public void add(FlutterPlugin plugin) {
    if (has(plugin.getClass())) {
      return;
    }
    plugins.put(plugin.getClass(), plugin);
    plugin.onAttachedToEngine(binding);
    if (activityBinding != null && plugin instanceof ActivityAware) {
      ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
    }
  }

  public boolean has(Class<? extends FlutterPlugin> pluginClass) {
    return plugins.containsKey(pluginClass);
  }

  public void attachToActivity(Activity activity) {
    detachFromActivity();
    activityBinding = new ActivityPluginBinding(activity);
    for (FlutterPlugin plugin : plugins.values()) {
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
      }
    }
  }

  /**
   * Only full detaching exists here; Flutter calls onDetachedFromActivityForConfigChanges instead
   * when a configuration change recreates the activity.
   */
  public void detachFromActivity() {
    if (activityBinding == null) {
      return;
    }
    activityBinding = null;
    for (FlutterPlugin plugin : plugins.values()) {
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onDetachedFromActivity();
      }
    }
  }

  public void removeAll() {
    detachFromActivity();
    for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
      plugin.onDetachedFromEngine(binding);
    }
    plugins.clear();
  }
}
