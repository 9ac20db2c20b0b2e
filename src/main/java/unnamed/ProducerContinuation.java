/*
 * Resumption frame for ProducerFlow.collect: it saves the incoming value, marks its label, and
 * re-enters collect with itself. The producer field holds a ChannelProducer across the suspension.
 */
package unnamed;

public final class ProducerContinuation extends BaseContinuation {
    public ChannelProducer producer;
    public Object result;
    public int label;
    public final ProducerFlow owner;

    public ProducerContinuation(final ProducerFlow owner, final BaseContinuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        // The sign bit marks this call as a resumption.
        this.label |= Integer.MIN_VALUE;
        return this.owner.collect(null, this);
    }
}
