/*
 * Drives one step of a suspend function per resume: resumeWith calls the subclass's invokeSuspend,
 * stops if it suspended, and otherwise hands the value or a wrapped exception on to completion,
 * whose context this continuation also reports.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * A suspend function's saved state: each resume runs invokeSuspend, and a result that is not a
 * suspension goes on to the completion.
 */
public abstract class BaseContinuation implements Continuation {
    public final Continuation completion;
    public final CoroutineContext contextBase;

    public BaseContinuation(Continuation completion) {
        this(null, completion);
    }

    public BaseContinuation(CoroutineContext contextBase, Continuation completion) {
        this.contextBase = contextBase;
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    @Override
    public CoroutineContext getContext() {
        return completion != null ? completion.getContext() : EmptyCoroutineContext.INSTANCE;
    }

    @Override
    public final void resumeWith(Object result) {
        Object outcome;
        try {
            outcome = invokeSuspend(result);
            // A suspended call is resumed later through resumeWith again, so completion must not
            // run now.
            if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return;
            }
        } catch (Throwable t) {
            // A thrown exception becomes a failed Result, so completion receives it as a value
            // instead of a throw.
            outcome = ResultKt.createFailure(t);
        }
        if (completion != null) {
            completion.resumeWith(outcome);
        }
    }
}
