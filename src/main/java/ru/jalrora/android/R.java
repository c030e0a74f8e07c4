package ru.jalrora.android;

public final class R {
  private R() {
  }

  public static final class string {
    private string() {
    }

    public static int gcm_defaultSenderId = 2131492891;
    public static int google_api_key = 2131492892;
    public static int google_app_id = 2131492893;
    public static int google_crash_reporting_api_key = 2131492894;
    public static int google_storage_bucket = 2131492895;
    public static int project_id = 2131492896;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_notification = 2131099675;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131361792;
    public static int ic_launcher_round = 2131361793;
  }

  public static final class color {
    private color() {
    }

    public static int jalrora_cyan = 2130968580;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_Jalrora = 2131558405;
  }
}
