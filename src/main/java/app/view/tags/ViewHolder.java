package app.view.tags;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;

final class ViewHolder {
    private final ArrayList disposables = new ArrayList();

    public ViewHolder() {}

    public final void dispose() {
        // Nothing is ever added here; a non-empty list ends in a NullPointerException.
        int last = CollectionsKt.getLastIndex(this.disposables);
        if (-1 < last) {
            this.disposables.get(last);
            throw null;
        }
    }
}
