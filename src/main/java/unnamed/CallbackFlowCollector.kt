/*
 * Runs a producer block against a channel-backed flow and requires the block to have closed the
 * channel for sending by the time it returns.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.channels.BufferOverflow
import kotlin.coroutines.CoroutineContext

private class CallbackFlowCollector(
    private val block: ProducerBlock,
    context: CoroutineContext,
    capacity: Int,
    overflow: BufferOverflow,
) : ChannelBackedFlow(context, capacity, overflow) {
    private val retainedBlock: ProducerBlock = block

    /**
     * Runs block to completion, then checks the channel; if it still accepts sends, error() throws
     * IllegalStateException, so a listener that block left registered cannot pass silently.
     */
    override suspend fun runProducer(scope: ProducerCoroutineScope) {
        block(scope)
        // The producer block must leave the channel closed when it returns.
        if (!scope.channel.isClosedForSend())
            error(
                "'awaitClose { yourCallbackOrListener.cancel() }' should be used in the end of callbackFlow block.\n" +
                    "Otherwise, a callback/listener may leak in case of external cancellation.\n" +
                    "See callbackFlow API documentation for the details."
            )
    }

    /**
     * Prefixes the block's own description to the base flow's description.
     */
    override fun toString(): String = "block[$block] -> ${super.toString()}"

    companion object {
        // This app has no generated plugins: MainActivity registers its own method channels.
        @JvmStatic
        fun registerEngine(engine: EngineBootstrap) {}

        @JvmStatic
        fun registerPlugins(context: Context, engine: EngineBootstrap) {}
    }
}
