// Stand-in for Flutter's Android embedding (see io.flutter.plugin.common.BinaryMessenger).
package io.flutter.embedding.engine.plugins.activity;

/** A plugin that is told of the activity hosting the engine. */
public interface ActivityAware {
  void onAttachedToActivity(ActivityPluginBinding binding);

  void onDetachedFromActivityForConfigChanges();

  void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

  void onDetachedFromActivity();
}
