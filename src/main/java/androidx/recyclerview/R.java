package androidx.recyclerview;

public final class R {

  private R() {}

  public static final class attr {

    public static final int recyclerViewStyle = 0x0;

    private attr() {}
  }

  public static final class styleable {

    public static final int[] RecyclerView = { 0x10100eb, 0x10100f1, 0x10100c4, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0 };

    public static final int RecyclerView_android_clipToPadding = 0;

    public static final int RecyclerView_android_descendantFocusability = 1;

    public static final int RecyclerView_fastScrollEnabled = 3;

    public static final int RecyclerView_layoutManager = 8;

    private styleable() {}
  }
}
