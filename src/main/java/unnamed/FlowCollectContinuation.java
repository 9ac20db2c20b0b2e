/*
 * Resumption frame for DataStoreTransform.transform: it stores the value it is resumed with, marks
 * its label, and re-enters transform with itself so work continues from the saved state.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public final class FlowCollectContinuation extends BaseContinuation {
    public Object result;
    public int label;
    public final DataStoreTransform owner;

    public FlowCollectContinuation(final DataStoreTransform owner, final Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        // The sign bit marks this call as a resumption.
        this.label |= Integer.MIN_VALUE;
        return this.owner.transform(null, this);
    }
}
