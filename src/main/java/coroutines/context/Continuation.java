/*
 * Receives a coroutine's outcome through resumeWith and exposes its context.
 */
package coroutines.context;

import kotlin.coroutines.CoroutineContext;
public interface Continuation<T> {

    void resumeWith(Object result);

    CoroutineContext getContext();
}
