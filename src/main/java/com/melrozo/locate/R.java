package com.melrozo.locate;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f080078;
    public static int ic_launcher_foreground = 0x7f080079;
    public static int launch_background = 0x7f08007a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int gcm_defaultSenderId = 0x7f0f0050;
    public static int google_api_key = 0x7f0f0054;
    public static int google_app_id = 0x7f0f0055;
    public static int google_crash_reporting_api_key = 0x7f0f0056;
    public static int google_storage_bucket = 0x7f0f0057;
    public static int project_id = 0x7f0f005a;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 0x7f1000a2;
    public static int NormalTheme = 0x7f1000a3;
  }
}
