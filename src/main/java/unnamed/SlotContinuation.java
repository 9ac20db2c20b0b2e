package unnamed;

/**
 * Continuation state for PageDriver.navigate. It keeps the label and the last resumed result.
 */
public final class SlotContinuation extends Continuation2 {
    public Object result;
    public int label;
    public final PageDriver owner;

    public SlotContinuation(final PageDriver owner, final Continuation2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        // The sign bit marks this call as a resumption.
        this.label |= Integer.MIN_VALUE;
        // Re-enters navigate with null so that it resumes from this object's state.
        return this.owner.navigate(null, this);
    }
}
