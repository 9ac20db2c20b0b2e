/*
 * Continuation that runs a one-argument block as a two-step state machine.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

public final class InvokeContinuation extends BaseContinuation {
    public int label;

    public final Function1 block;

    public InvokeContinuation(Continuation continuation, CoroutineContext context, Function1 block) {
        super(context, continuation);
        this.block = block;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // At label 0 it rethrows any failure passed in, then runs the block with this continuation
        // and returns whatever the block returns. If that was a suspension, the next resume
        // arrives at label 1, which only rethrows a failure or returns the value. Any later resume
        // reports an illegal state.
        int i = this.label;
        if (i == 0) {
            this.label = 1;
            kotlin.ResultKt.throwOnFailure(obj);
            obj = this.block.invoke(this);
            return obj;
        } else if (i == 1) {
            this.label = 2;
            kotlin.ResultKt.throwOnFailure(obj);
            return obj;
        } else {
            CoroutineChecks.illegalState("This coroutine had already completed");
            return null;
        }
    }
}
