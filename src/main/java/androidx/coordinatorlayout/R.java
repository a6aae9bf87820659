package androidx.coordinatorlayout;

public final class R {

    private R() {}

    public static final class attr {
        public static final int coordinatorLayoutStyle = 0x7f040092;

        public static final int keylines = 0x7f0400ec;

        public static final int layout_anchor = 0x7f0400f1;

        public static final int layout_anchorGravity = 0x7f0400f2;

        public static final int layout_behavior = 0x7f0400f3;

        public static final int layout_dodgeInsetEdges = 0x7f0400f4;

        public static final int layout_insetEdge = 0x7f0400f5;

        public static final int layout_keyline = 0x7f0400f6;

        public static final int statusBarBackground = 0x7f040176;

        private attr() {}
    }

    public static final class id {
        public static final int bottom = 0x7f0a0047;

        public static final int end = 0x7f0a0071;

        public static final int left = 0x7f0a00bf;

        public static final int none = 0x7f0a00ce;

        public static final int right = 0x7f0a00e3;

        public static final int start = 0x7f0a0109;

        public static final int top = 0x7f0a0126;

        private id() {}
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 0x7f1201b5;

        private style() {}
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout = new int[] {
                0x7f0400ec,
                0x7f040176
        };

        public static final int[] CoordinatorLayout_Layout = new int[] {
                0x010100b3,
                0x7f0400f1,
                0x7f0400f2,
                0x7f0400f3,
                0x7f0400f4,
                0x7f0400f5,
                0x7f0400f6
        };

        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {}
    }
}
