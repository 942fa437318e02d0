/*
 * Context that holds no elements, reachable only through INSTANCE because its constructor is
 * private. fold returns the initial value without calling the operation, plus returns the other
 * context unchanged, get returns null, and minusKey returns this same instance. Each of these
 * still rejects a null argument.
 */
package coroutines.context;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    /**
     * Private, so INSTANCE is the only instance the class itself creates.
     */
    private EmptyCoroutineContext(){

    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        Intrinsics.checkNotNullParameter(operation,"operation");
        return initial;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context,"context");
        return context;
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        Intrinsics.checkNotNullParameter(key,"key");
        return null;
    }

    @Override
    public int hashCode() {
        // Constant hash, since the context carries no elements to hash.
        return 0;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        Intrinsics.checkNotNullParameter(key,"key");
        return this;
    }
}
