// Stand-in for the Flutter engine (not served by any registry here): creates the platform views of
// one view type.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
  /** Values cross as plain Java objects here, so the codec is not used. */
  public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
  }

  public abstract PlatformView create(Context context, int viewId, Object args);
}
