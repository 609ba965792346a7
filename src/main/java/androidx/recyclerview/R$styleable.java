/*
 * Maps RecyclerView attributes to generated resource ids: each int[] lists one styleable's
 * attribute ids, and each RecyclerView_* constant is a position in the RecyclerView array.
 */
package androidx.recyclerview;

public final class R$styleable {
    public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968631, 2130969116};
    public static final int[] FontFamily = new int[]{2130969018, 2130969019, 2130969020, 2130969021, 2130969022, 2130969023, 2130969024};
    public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969016, 2130969025, 2130969026, 2130969027, 2130969696};
    public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] GradientColorItem = new int[]{16843173, 16844052};
    /**
     * Twelve entries; the twelve index constants below cover positions 0 through 11 once each,
     * though not in declaration order. For example, RecyclerView_spanCount = 10 selects the
     * eleventh entry, 2130969502.
     */
    public static final int[] RecyclerView = {16842948, 16842987, 16842993, 2130968986, 2130968987, 2130968988, 2130968989, 2130968990, 2130969126, 2130969426, 2130969502, 2130969517};
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    /**
     * Position 0, the first entry, even though it is declared after positions 1 and 2.
     */
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
}
