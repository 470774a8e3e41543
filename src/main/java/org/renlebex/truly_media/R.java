package org.renlebex.truly_media;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static int truly_clip_image_paths = 0x7f120002;
  }
}
