package androidx.core;

public final class R {

  private R() {}

  public static final class id {

    public static final int accessibility_custom_action_0 = 0x7f0b0002;

    public static final int accessibility_custom_action_1 = 0x7f0b0003;

    public static final int accessibility_custom_action_2 = 0x7f0b000e;

    public static final int accessibility_custom_action_3 = 0x7f0b0019;

    public static final int accessibility_custom_action_4 = 0x7f0b001c;

    public static final int accessibility_custom_action_5 = 0x7f0b001d;

    public static final int accessibility_custom_action_6 = 0x7f0b001e;

    public static final int accessibility_custom_action_7 = 0x7f0b001f;

    public static final int accessibility_custom_action_8 = 0x7f0b0020;

    public static final int accessibility_custom_action_9 = 0x7f0b0021;

    public static final int accessibility_custom_action_10 = 0x7f0b0004;

    public static final int accessibility_custom_action_11 = 0x7f0b0005;

    public static final int accessibility_custom_action_12 = 0x7f0b0006;

    public static final int accessibility_custom_action_13 = 0x7f0b0007;

    public static final int accessibility_custom_action_14 = 0x7f0b0008;

    public static final int accessibility_custom_action_15 = 0x7f0b0009;

    public static final int accessibility_custom_action_16 = 0x7f0b000a;

    public static final int accessibility_custom_action_17 = 0x7f0b000b;

    public static final int accessibility_custom_action_18 = 0x7f0b000c;

    public static final int accessibility_custom_action_19 = 0x7f0b000d;

    public static final int accessibility_custom_action_20 = 0x7f0b000f;

    public static final int accessibility_custom_action_21 = 0x7f0b0010;

    public static final int accessibility_custom_action_22 = 0x7f0b0011;

    public static final int accessibility_custom_action_23 = 0x7f0b0012;

    public static final int accessibility_custom_action_24 = 0x7f0b0013;

    public static final int accessibility_custom_action_25 = 0x7f0b0014;

    public static final int accessibility_custom_action_26 = 0x7f0b0015;

    public static final int accessibility_custom_action_27 = 0x7f0b0016;

    public static final int accessibility_custom_action_28 = 0x7f0b0017;

    public static final int accessibility_custom_action_29 = 0x7f0b0018;

    public static final int accessibility_custom_action_30 = 0x7f0b001a;

    public static final int accessibility_custom_action_31 = 0x7f0b001b;

    private id() {}
  }
}
