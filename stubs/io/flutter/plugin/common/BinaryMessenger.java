// Stand-in for the Flutter engine (not served by any registry here): a plain Java version of the
// messenger that carries channel traffic between Dart and the platform; values cross as Java objects.
package io.flutter.plugin.common;

/**
 * Flutter's messenger sends ByteBuffer messages.
 */
public interface BinaryMessenger {
  /** Sets (or, with null, clears) the handler that answers Dart's calls on {@code channel}. */
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

  /** Sets (or, with null, clears) the handler that Dart's listeners on {@code channel} subscribe to. */
  void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
