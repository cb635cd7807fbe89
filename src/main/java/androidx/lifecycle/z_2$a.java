package androidx.lifecycle;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class z_2$a extends Lambda implements Function0 {
    final ViewModelStoreOwner val$f;

    z_2$a(ViewModelStoreOwner store) {
        super(0);
        this.val$f = store;
    }

    @Override
    public final SavedStateHandlesVM invoke() {
        // Builds a fresh result from the store captured at construction.
        return SavedStateHandleSupport.getSavedStateHandlesVM(val$f);
    }
}
