package app.solsavio.mobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f03000b;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_static = 0x7f050000;

    public static int bg_static_light = 0x7f050001;

    public static int noir_studios = 0x7f050059;

    public static int sirahmadz = 0x7f050067;
  }

  public static final class font {
    private font() {}

    public static int vazirmatn_bold = 0x7f060001;

    public static int vazirmatn_medium = 0x7f060002;

    public static int vazirmatn_regular = 0x7f060003;

    public static int vazirmatn_semibold = 0x7f060004;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_foreground = 0x7f0a0001;

    public static int ic_launcher_round = 0x7f0a0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_CNor = 0x7f0d002f;
  }
}
