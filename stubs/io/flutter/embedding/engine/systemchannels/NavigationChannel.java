// Stand-in for the Flutter engine (not served by any registry here): the system channel Flutter
// uses for routes; nothing here sends on it.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class NavigationChannel {
  public final MethodChannel channel;

  public NavigationChannel(BinaryMessenger messenger) {
    // Flutter uses JSONMethodCodec here.
    channel = new MethodChannel(messenger, "flutter/navigation");
  }
}
