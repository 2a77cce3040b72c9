package com.bradavio.drmx.player;

public final class R {
  private R() {}

  public static final class drawable {
    public static int drmx_player_logo = 2131165298;

    private drawable() {}
  }
}
