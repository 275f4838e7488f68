package app.view.tags;

import android.support.v4.media.session.CastCheck;

import collections.CollectionsUtil;

import java.util.ArrayList;

final class ViewHolder {
    private final ArrayList disposables = new ArrayList();

    public ViewHolder() {}

    public final void dispose() {
        // Nothing is ever added here; a non-empty list ends in a NullPointerException.
        int last = CollectionsUtil.lastIndex(this.disposables);
        if (-1 < last) {
            CastCheck.check(this.disposables.get(last));
            throw null;
        }
    }
}
