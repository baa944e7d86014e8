// Stand-in for the Flutter engine (not served by any registry here): values cross as plain Java
// objects, so a codec only names the encoding a platform view's creation arguments would use.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
