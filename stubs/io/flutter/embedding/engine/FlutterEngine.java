// Stand-in for Flutter's Android embedding (see io.flutter.plugin.common.BinaryMessenger). The
// real engine runs the Dart app; this one only keeps the plugins and the channel handlers, and the
// host delivers the Dart app's calls through getDartExecutor().
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine implements PluginRegistry {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private final List<FlutterPlugin> plugins = new ArrayList<>();
  private final FlutterPlugin.FlutterPluginBinding binding;
  private ActivityPluginBinding activity;

  private final BinaryMessenger dartExecutor = new BinaryMessenger() {
    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
      if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
      MethodChannel.MethodCallHandler handler = handlers.get(channel);
      if (handler == null) {
        reply.notImplemented();
        return;
      }
      // As in Flutter, a handler that throws answers with an error.
      try {
        handler.onMethodCall(call, reply);
      } catch (RuntimeException e) {
        // Flutter's channel replies with the exception's message and its stack trace as details;
        // this stub sends toString() and null details.
        reply.error("error", e.toString(), null);
      }
    }
  };

  public FlutterEngine(Context context) {
    binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor);
  }

  public PluginRegistry getPlugins() {
    return this;
  }

  public BinaryMessenger getDartExecutor() {
    return dartExecutor;
  }

  @Override
  public void add(FlutterPlugin plugin) {
    // Flutter skips a plugin whose class is already registered; this stub adds and attaches it
    // again.
    plugins.add(plugin);
    plugin.onAttachedToEngine(binding);
    if (activity != null && plugin instanceof ActivityAware) {
      ((ActivityAware) plugin).onAttachedToActivity(activity);
    }
  }

  public void attachToActivity(Activity host) {
    activity = new ActivityPluginBinding(host);
    for (FlutterPlugin plugin : plugins) {
      if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(activity);
    }
  }

  public void detachFromActivity() {
    for (FlutterPlugin plugin : plugins) {
      if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
    }
    activity = null;
  }

  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    return activity != null && activity.onRequestPermissionsResult(requestCode, permissions, results);
  }

  public void destroy() {
    for (FlutterPlugin plugin : plugins) plugin.onDetachedFromEngine(binding);
    plugins.clear();
  }
}
