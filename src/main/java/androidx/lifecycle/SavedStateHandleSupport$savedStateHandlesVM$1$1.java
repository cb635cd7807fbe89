package androidx.lifecycle;

import androidx.lifecycle.viewmodel.CreationExtras;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class SavedStateHandleSupport$savedStateHandlesVM$1$1 extends Lambda implements Function1 {
    public static final SavedStateHandleSupport$savedStateHandlesVM$1$1 INSTANCE = new SavedStateHandleSupport$savedStateHandlesVM$1$1();

    /**
     * The single shared instance is held in INSTANCE.
     */
    SavedStateHandleSupport$savedStateHandlesVM$1$1() {
        super(1);
    }

    /**
     * Ignores the initializer's contents and returns a new SavedStateHandlesVM each call.
     */
    public final SavedStateHandlesVM invoke(CreationExtras initializer) {
        Intrinsics.checkNotNullParameter(initializer, "$this$initializer");
        return new SavedStateHandlesVM();
    }

    @Override
    public Object invoke(Object o) {
        // Any argument that is not a CreationExtras throws ClassCastException here.
        return invoke((CreationExtras) o);
    }
}
