// Stand-in for the Flutter engine (not served by any registry here): the view types a plug-in
// registers, and the host's part of creating a view when Dart embeds one.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
  private final Map<String, PlatformViewFactory> factories = new HashMap<>();
  private int nextViewId = 0;

  /** Returns false when the type is already registered, as Flutter does. */
  public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
    return factories.putIfAbsent(viewTypeId, factory) == null;
  }

  /** Host side: creates a view of a registered type; throws for an unknown type, as Flutter does. */
  public PlatformView createView(String viewTypeId, Context context, Object args) {
    PlatformViewFactory factory = factories.get(viewTypeId);
    if (factory == null) {
      throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewTypeId);
    }
    // Ids count from 0 here; Flutter has Dart assign them.
    return factory.create(context, nextViewId++, args);
  }
}
