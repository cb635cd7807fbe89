package androidx.lifecycle;

import androidx.lifecycle.viewmodel.CreationExtras;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class y_2$d extends Lambda implements Function1 {
    public static final y_2$d f = new y_2$d();

    /**
     * The single shared instance is held in f.
     */
    y_2$d() {
        super(1);
    }

    /**
     * Ignores the initializer's contents and returns a new SavedStateHandlesVM each call.
     */
    public final SavedStateHandlesVM d(CreationExtras initializer) {
        Intrinsics.checkNotNullParameter(initializer, "$this$initializer");
        return new SavedStateHandlesVM();
    }

    @Override
    public Object invoke(Object o) {
        // Any argument that is not a CreationExtras throws ClassCastException here.
        return d((CreationExtras) o);
    }
}
