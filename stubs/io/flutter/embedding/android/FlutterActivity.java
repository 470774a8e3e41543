// Stand-in for Flutter's Android embedding (see io.flutter.plugin.common.BinaryMessenger). Like
// Flutter's, it creates an engine, has GeneratedPluginRegistrant register the plugins on it, ties
// the ActivityAware plugins to its own life and hands them its permission results.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class FlutterActivity extends Activity {
  private FlutterEngine engine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    switchLaunchThemeForNormalTheme();
    super.onCreate(savedInstanceState);
    engine = new FlutterEngine(this);
    GeneratedPluginRegistrant.registerWith(engine);
    engine.attachToActivity(this);
  }

  /** The launch theme shows until the app is up; then the manifest's NormalTheme applies. */
  private void switchLaunchThemeForNormalTheme() {
    try {
      Bundle meta = getPackageManager()
          .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
      int theme = meta == null ? 0 : meta.getInt("io.flutter.embedding.android.NormalTheme");
      if (theme != 0) setTheme(theme);
    } catch (PackageManager.NameNotFoundException e) {
    }
  }

  public FlutterEngine getFlutterEngine() {
    return engine;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    engine.onRequestPermissionsResult(requestCode, permissions, results);
  }

  @Override
  protected void onDestroy() {
    engine.detachFromActivity();
    engine.destroy();
    super.onDestroy();
  }
}
