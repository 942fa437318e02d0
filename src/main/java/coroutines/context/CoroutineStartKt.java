package coroutines.context;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import p6.m_2;

public final class CoroutineStartKt {
    public static final <R, T> void startCoroutine(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block,
                                                   R receiver,
                                                   Continuation<? super T> completion) {
        Intrinsics.checkNotNullParameter(block, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");
        // Resumes the object built from block, receiver and completion once, with a wrapped Unit.
        // completion must be non-null; receiver is not checked.
        t6.b_2.b(t6.b_2.a(block, receiver, completion)).resumeWith(m_2.a(Unit.INSTANCE));
    }
}
