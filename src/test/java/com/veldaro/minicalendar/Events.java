package com.veldaro.minicalendar;

import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.List;

/** Plays a Dart listener in tests: subscribes to an event channel and keeps what it receives. */
public class Events implements EventChannel.EventSink {
  public final List<Object> received = new ArrayList<>();

  public static Events listen(FlutterEngine engine, String channel) {
    Events events = new Events();
    // This fails at once, naming the channel, if nothing on it accepts a listener.
    assertTrue(channel + " has a stream handler", engine.getDartExecutor().listen(channel, null, events));
    return events;
  }

  @Override
  public void success(Object event) {
    // Events are kept in arrival order, so tests can compare whole lists.
    received.add(event);
  }

  @Override
  public void error(String errorCode, String errorMessage, Object errorDetails) {
    // Errors go into the same list as text, so a list comparison also catches an unexpected error.
    received.add("error " + errorCode);
  }

  @Override
  public void endOfStream() {
  }
}
