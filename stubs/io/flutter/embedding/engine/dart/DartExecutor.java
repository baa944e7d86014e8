// Stand-in for the Flutter engine (not served by any registry here): the engine's messenger. It
// keeps each channel's handler, and its host side plays Dart's part: it delivers a method call to
// the channel's handler and hands back the reply, and subscribes listeners to event channels.
package io.flutter.embedding.engine.dart;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new LinkedHashMap<>();
  private final Map<String, EventChannel.StreamHandler> streamHandlers = new LinkedHashMap<>();

  @Override
  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      methodHandlers.remove(channel);
    } else {
      methodHandlers.put(channel, handler);
    }
  }

  @Override
  public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
    if (handler == null) {
      streamHandlers.remove(channel);
    } else {
      streamHandlers.put(channel, handler);
    }
  }

  /** Dart's part is played by the host side below, so there is no Dart code to run. */
  public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
  }

  /**
   * Host side: Dart calls {@code method} on {@code channel}; the returned reply fills in when the
   * handler answers. With no handler on the channel it is notImplemented, as Flutter answers a
   * message that nobody handles.
   */
  public Reply invokeMethod(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
    if (handler == null) {
      reply.notImplemented();
      return reply;
    }
    try {
      handler.onMethodCall(new MethodCall(method, arguments), reply);
    } catch (RuntimeException e) {
      // Flutter turns an exception thrown by a handler into an error reply.
      reply.error("error", e.getMessage(), null);
    }
    return reply;
  }

  /** Host side: a Dart listener subscribes to {@code channel}; false when no handler is set. */
  public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
    EventChannel.StreamHandler handler = streamHandlers.get(channel);
    if (handler == null) {
      return false;
    }
    handler.onListen(arguments, sink);
    return true;
  }

  /** Host side: the event channels that have a handler now. */
  public Set<String> getEventChannels() {
    return streamHandlers.keySet();
  }

  public static class DartEntrypoint {
    public final String dartEntrypointFunctionName;

    public DartEntrypoint(String dartEntrypointFunctionName) {
      this.dartEntrypointFunctionName = dartEntrypointFunctionName;
    }

    public static DartEntrypoint createDefault() {
      return new DartEntrypoint("main");
    }
  }

  /**
   * Host side: what Dart receives for one method call. As in Flutter, a reply sent from another
   * thread than the main one throws there and never reaches Dart.
   */
  public static class Reply implements MethodChannel.Result {
    public boolean done;
    public boolean notImplemented;
    public Object value;
    public String errorCode;
    public String errorMessage;
    public Object errorDetails;

    @Override
    public void success(Object result) {
      onMainThread();
      done = true;
      value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      onMainThread();
      done = true;
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
      this.errorDetails = errorDetails;
    }

    @Override
    public void notImplemented() {
      onMainThread();
      done = true;
      notImplemented = true;
    }

    private static void onMainThread() {
      if (Looper.myLooper() != Looper.getMainLooper()) {
        throw new IllegalStateException("Reply sent off the main thread: " + Thread.currentThread().getName());
      }
    }

    @Override
    public String toString() {
      if (!done) {
        return "(no reply yet)";
      } else if (notImplemented) {
        return "notImplemented";
      } else if (errorCode != null) {
        return "error " + errorCode + ": " + errorMessage + (errorDetails == null ? "" : " " + errorDetails);
      }
      return String.valueOf(value);
    }
  }
}
