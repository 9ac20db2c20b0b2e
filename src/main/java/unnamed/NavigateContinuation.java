/*
 * Resumption frame for PageDriver.navigate: it saves the incoming value, marks its label, and
 * calls navigate again with itself so the suspended navigation picks up where it stopped.
 */
package unnamed;

public final class NavigateContinuation extends BaseContinuation {
    public Object result;
    public int label;
    public final PageDriver owner;

    public NavigateContinuation(final PageDriver owner, final BaseContinuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        // The sign bit marks this call as a resumption.
        this.label |= Integer.MIN_VALUE;
        return this.owner.navigate(null, this);
    }
}
