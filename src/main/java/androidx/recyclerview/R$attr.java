package androidx.recyclerview;

/**
 * Resource id of the theme attribute holding the default RecyclerView style.
 */
public final class R$attr {
    public static final int recyclerViewStyle = 2130969425;
}
