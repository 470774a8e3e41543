// Stand-in for Flutter's Android embedding (see io.flutter.plugin.common.BinaryMessenger).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import java.util.ArrayList;
import java.util.List;

/** The hosting activity, and the listeners of its permission results. */
public final class ActivityPluginBinding {
  private final Activity activity;
  private final List<RequestPermissionsResultListener> listeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
    listeners.add(listener);
  }

  public void removeRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
    listeners.remove(listener);
  }

  /** Hands the results to every listener; true when one handled them. */
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    boolean handled = false;
    for (RequestPermissionsResultListener listener : new ArrayList<>(listeners)) {
      handled = listener.onRequestPermissionsResult(requestCode, permissions, results) || handled;
    }
    return handled;
  }
}
