/*
 * Attaches a ViewHolder to views through a View tag and disposes of it. disposeTree visits the
 * given view and all its descendants, while disposeChildren visits only the direct children.
 * setFlag stores a boxed Boolean under a second tag key.
 */
package app.view.tags;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewGroupKt;
import androidx.core.view.ViewKt;

import java.util.Iterator;

public abstract class ViewTagsKt
{
    private static final int holderTagId = ViewTagIds.holderTagId;
    private static final int flagTagId = ViewTagIds.flagTagId;

    public static final void disposeTree(View disposeTree)
    {
        Iterator iterator = ViewKt.getAllViews(disposeTree).iterator();
        while (iterator.hasNext())
        {
            View view = (View) iterator.next();
            ViewHolder holder = getHolder(view);
            holder.dispose();
        }
    }

    public static final void disposeChildren(ViewGroup disposeChildren)
    {
        Iterator iterator = ViewGroupKt.getChildren(disposeChildren).iterator();
        while (iterator.hasNext())
        {
            View it = (View) iterator.next();
            ViewHolder holder = getHolder(it);
            holder.dispose();
        }
    }

    /**
     * Creates the holder the first time it is requested and stores it on the view, so later calls
     * reuse the same instance.
     */
    private static final ViewHolder getHolder(View view)
    {
        int i = holderTagId;
        ViewHolder holder = (ViewHolder) view.getTag(i);
        if (holder == null)
        {
            holder = new ViewHolder();
            view.setTag(i, holder);
        }

        return holder;
    }

    public static final void setFlag(View view, boolean value) {
        view.setTag(flagTagId, value);
    }
}
