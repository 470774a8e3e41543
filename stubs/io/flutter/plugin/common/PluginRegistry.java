// Stand-in for Flutter's Android embedding (see BinaryMessenger).
package io.flutter.plugin.common;

public interface PluginRegistry {
  /** Gets the activity's permission results; true when it handled them. */
  interface RequestPermissionsResultListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
  }
}
