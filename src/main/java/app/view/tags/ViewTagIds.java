package app.view.tags;

/**
 * Two int keys that ViewTagsKt passes to View.getTag and View.setTag.
 */
public abstract class ViewTagIds {
    // view tag ids
    public static final int holderTagId = 2131296789;
    public static final int flagTagId = 2131296599;
}
