/*
 * Key for an element type derived from a base key, allowing polymorphic lookup. isSubKeyOf accepts
 * this key itself or the root base key, and tryCast returns whatever the supplied cast function
 * yields for an element.
 */
package coroutines.context;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public abstract class CoroutineKey<B extends CoroutineContext.Element, E extends B>
        implements CoroutineContext.Key<E> {

    private final Function1<CoroutineContext.Element, E> safeCast;
    private final CoroutineContext.Key<?> topmostKey;

    public CoroutineKey(CoroutineContext.Key<B> baseKey, Function1<? super CoroutineContext.Element, ? extends E> safeCast) {
        Intrinsics.checkNotNullParameter(baseKey, "baseKey");
        Intrinsics.checkNotNullParameter(safeCast, "safeCast");
        this.safeCast = (Function1<CoroutineContext.Element, E>) (Function1) safeCast;
        // A chain collapses to its root: if key B is built on plain key A and key C on B, then C's
        // topmostKey is A, not B.
        this.topmostKey = (baseKey instanceof CoroutineKey) ? ((CoroutineKey<?, ?>) baseKey).topmostKey : baseKey;
    }

    public final boolean isSubKeyOf(CoroutineContext.Key<?> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return key == this || topmostKey == key;
    }

    public final E tryCast(CoroutineContext.Element element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return safeCast.invoke(element);
    }
}
