/*
 * Holds generated styleable arrays of attribute ids, each read by position, plus one index into
 * the DrawerLayout array.
 */
package androidx.drawerlayout;

public final class R$styleable {
    /**
     * Index into the one-entry DrawerLayout array, so it selects 2130968939, that array's only
     * valid position.
     */
    public static final int DrawerLayout_elevation = 0;
    public static final int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968631, 2130969116};
    public static final int[] DrawerLayout = {2130968939};
    public static final int[] FontFamily = {2130969018, 2130969019, 2130969020, 2130969021, 2130969022, 2130969023, 2130969024};
    public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969016, 2130969025, 2130969026, 2130969027, 2130969696};
    public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] GradientColorItem = {16843173, 16844052};
}
