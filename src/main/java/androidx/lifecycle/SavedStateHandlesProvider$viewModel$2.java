/*
 * Defers looking up the SavedStateHandlesVM of one ViewModelStoreOwner: the owner is captured when
 * the function is built, and SavedStateHandleSupport is asked for the view model only when invoke
 * runs.
 */
package androidx.lifecycle;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SavedStateHandlesProvider$viewModel$2 extends Lambda implements Function0 {
    final ViewModelStoreOwner $viewModelStoreOwner;

    SavedStateHandlesProvider$viewModel$2(ViewModelStoreOwner store) {
        super(0);
        this.$viewModelStoreOwner = store;
    }

    @Override
    public final SavedStateHandlesVM invoke() {
        // Builds a fresh result from the store captured at construction.
        return SavedStateHandleSupport.getSavedStateHandlesVM($viewModelStoreOwner);
    }
}
