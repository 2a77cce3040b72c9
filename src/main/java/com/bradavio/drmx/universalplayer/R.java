package com.bradavio.drmx.universalplayer;

public final class R {
  private R() {}

  public static final class drawable {
    public static int drmx_artwork = 2131165297;
    public static int icon_outline = 2131165389;
    public static int player_background = 2131165403;

    private drawable() {}
  }

  public static final class id {
    public static int player_version = 2131296441;
    public static int watch_status = 2131296518;

    private id() {}
  }

  public static final class layout {
    public static int player_welcome = 2131492915;

    private layout() {}
  }

  public static final class mipmap {
    public static int drmx_launcher = 2131558400;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689500;
    public static int audio_track = 2131689501;
    public static int automatic = 2131689502;
    public static int back = 2131689503;
    public static int confirm_browser = 2131689529;
    public static int confirm_connection = 2131689530;
    public static int connecting = 2131689531;
    public static int connection_failed = 2131689532;
    public static int device_limit = 2131689535;
    public static int download_progress = 2131689536;
    public static int later = 2131689593;
    public static int mute = 2131689594;
    public static int open_again = 2131689596;
    public static int opening = 2131689597;
    public static int original_browser = 2131689598;
    public static int playback_speed = 2131689599;
    public static int player_version = 2131689600;
    public static int quality = 2131689602;
    public static int retry_update = 2131689603;
    public static int subtitles = 2131689606;
    public static int track_off = 2131689608;
    public static int unmute = 2131689609;
    public static int update = 2131689610;
    public static int update_available = 2131689611;
    public static int update_confirm = 2131689612;
    public static int update_failed = 2131689613;
    public static int updating = 2131689614;
    public static int welcome = 2131689617;

    private string() {}
  }

  public static final class xml {
    public static int update_paths = 2131886081;

    private xml() {}
  }
}
