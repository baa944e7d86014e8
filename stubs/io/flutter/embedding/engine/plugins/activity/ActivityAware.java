// Stand-in for the Flutter engine (not served by any registry here): a plug-in that is told of the
// activity its engine is shown in.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
  void onAttachedToActivity(ActivityPluginBinding binding);

  void onDetachedFromActivityForConfigChanges();

  void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

  void onDetachedFromActivity();
}
