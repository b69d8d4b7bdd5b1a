/*
 * A one-argument Kotlin function object taking a throwable; both shared instances, kinds 0 and 1,
 * ignore the argument and return null.
 */
package app.ads;

import kotlin.jvm.functions.Function1;

public final class ThrowableHandler extends kotlin.jvm.internal.Lambda implements Function1 {
    public static final ThrowableHandler IGNORE_ERRORS = new ThrowableHandler(0);
    public static final ThrowableHandler LOG_ERRORS = new ThrowableHandler(1);
    public final int kind;

    @Override
    public final Object invoke(Object throwable) {
        int kind = this.kind;
        if (kind != 0) {
            if (kind != 1) {
                throw null;
            }
        }

        return null;
    }

    public ThrowableHandler(int kind) {
        // An arity of one matches the single parameter of Function1.
        super(1);
        this.kind = kind;
    }
}
