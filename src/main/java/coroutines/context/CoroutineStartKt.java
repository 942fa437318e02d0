package coroutines.context;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class CoroutineStartKt {
    public static final <R, T> void startCoroutine(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block,
                                                   R receiver,
                                                   Continuation<? super T> completion) {
        Intrinsics.checkNotNullParameter(block, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");
        // Resumes the object built from block, receiver and completion once, with a successful
        // Result of Unit, which is Unit itself on the JVM.
        // completion must be non-null; receiver is not checked.
        IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion)).resumeWith(Unit.INSTANCE);
    }
}
