package androidx.lifecycle;

import s1.a_2;
import t1.m_2;

final class z_2$a extends m_2 implements a_2 {
    final h0_2 val$f;

    z_2$a(h0_2 store) {
        super(0);
        this.val$f = store;
    }

    @Override
    public final a0_2 a() {
        // Builds a fresh result from the store captured at construction.
        return y_2.e(val$f);
    }
}
