/*
 * Wraps one Flutter engine with a named method channel and a named event channel on its Dart
 * executor. Incoming method calls are forwarded to whatever handler setMethodCallHandler
 * installed, or answered as not implemented while none is set. The event sink exists only between
 * the Dart side's listen and cancel. notifySinkEvent pushes an object through that sink and
 * reports whether a listener was there.
 */
package com.veldaro.minicalendar.core;

import androidx.annotation.NonNull;

import com.veldaro.plugins.alarm.utils.LogUtil;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterEngineProxy implements MethodChannel.MethodCallHandler {
  public FlutterEngine mFlutterEngine;
  public MethodChannel mMethodChannel;
  public EventChannel mEventChannel;
  /**
   * Set by onListen and cleared by onCancel, so it is non-null only while Dart is listening.
   */
  public EventChannel.EventSink mEventSink;
  public MethodChannel.MethodCallHandler mMethodCallHandler; //可替换为指定的MethodChannel的Handler
  public FlutterEngineProxy(FlutterEngine flutterEngine, String methodChannelName, String eventChannelName){
    LogUtil.d("FlutterEngineProxy::construct => ");
    mFlutterEngine = flutterEngine;
    DartExecutor dartExecutor = mFlutterEngine.getDartExecutor();
    mMethodChannel = new MethodChannel(dartExecutor, methodChannelName);
    // The proxy registers itself rather than the target handler. This lets the target be swapped
    // later without touching the channel.
    mMethodChannel.setMethodCallHandler(this);
    mEventChannel = new EventChannel(dartExecutor, eventChannelName);
    mEventChannel.setStreamHandler(new EventChannel.StreamHandler() {
      @Override
      public void onListen(Object o, EventChannel.EventSink eventSink) {
        LogUtil.d("FlutterEngineProxy::construct => onListen");
        mEventSink = eventSink;
      }

      @Override
      public void onCancel(Object o) {
        LogUtil.d("FlutterEngineProxy::construct => onCancel");
        mEventSink = null;
      }
    });
  }
  /**
   * Runs only when the garbage collector finalizes the proxy, and the JVM does not promise when
   * that happens. It detaches both channel handlers and drops the sink.
   */
  @Override
  public void finalize() throws Throwable {
    super.finalize();
    LogUtil.d("FlutterEngineProxy::finalize => ");
    if(mMethodChannel != null){
      mMethodChannel.setMethodCallHandler(null);
      mMethodChannel = null;
    }
    if(mEventChannel != null){
      mEventChannel.setStreamHandler(null);
      mEventChannel = null;
    }
    mEventSink = null;
  }

  /**
   * Returns false and sends nothing when no Dart listener is active. Otherwise it delivers the
   * object as a success event and returns true.
   */
  public boolean notifySinkEvent(Object object) {
    if (mEventSink!= null){
      LogUtil.d("flutterInitial::notifySinkEvent => ");
      mEventSink.success(object);
      return true;
    }
    LogUtil.d("flutterInitial::notifySinkEvent => empty eventSink");
    return false;
  }

  //可被替换的MethodChannel的Handler
  public void setMethodCallHandler(MethodChannel.MethodCallHandler handler) {
    LogUtil.d("FlutterEngineProxy::setMethodCallHandler => ");
    mMethodCallHandler = handler;
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    if(mMethodCallHandler != null){
      mMethodCallHandler.onMethodCall(call, result);
    }else{
      result.notImplemented();
    }
  }
}
