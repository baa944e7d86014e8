// Stand-in for the Flutter engine (not served by any registry here): see MessageCodec.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
