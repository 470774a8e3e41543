// Stand-in for Flutter's Android embedding (see io.flutter.plugin.common.BinaryMessenger).
package io.flutter.embedding.engine.plugins;

/** The engine's plugins. */
public interface PluginRegistry {
  /** Attaches [plugin] to the engine, and to the activity when it is ActivityAware. */
  void add(FlutterPlugin plugin);
}
