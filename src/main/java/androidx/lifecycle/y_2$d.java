package androidx.lifecycle;

import o0.a_2;
import s1.l_2;
import t1.m_2;

final class y_2$d extends m_2 implements l_2 {
    public static final y_2$d f = new y_2$d();

    /**
     * The single shared instance is held in f.
     */
    y_2$d() {
        super(1);
    }

    /**
     * Ignores the initializer's contents and returns a new a0_2 each call.
     */
    public final a0_2 d(a_2 initializer) {
        t1.l_2.e(initializer, "$this$initializer");
        return new a0_2();
    }

    @Override
    public Object f(Object o) {
        // Any argument that is not an a_2 throws ClassCastException here.
        return d((a_2) o);
    }
}
