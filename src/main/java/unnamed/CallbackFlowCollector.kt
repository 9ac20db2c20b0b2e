package unnamed

import android.content.Context

/**
 * Channel-backed flow where block produces the values. block must close the channel before
 * returning, or runProducer throws IllegalStateException.
 */
private class CallbackFlowCollector(
    private val block: ProducerBlock,
    context: FlowContext,
    capacity: Int,
    overflow: OverflowPolicy,
) : ChannelBackedFlow(context, capacity, overflow) {
    private val retainedBlock: ProducerBlock = block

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

    override fun toString(): String = "block[$block] -> ${super.toString()}"

    companion object {
        // This app has no generated plugins: MainActivity registers its own method channels.
        @JvmStatic
        fun registerEngine(engine: EngineBootstrap) {}

        @JvmStatic
        fun registerPlugins(context: Context, engine: EngineBootstrap) {}

        /** A hash map capacity that holds expectedSize entries without growing. */
        @JvmStatic
        fun mapCapacity(expectedSize: Int): Int = when {
            expectedSize < 3 -> expectedSize + 1
            expectedSize < (1 shl 30) -> (expectedSize / 0.75f + 1.0f).toInt()
            else -> Int.MAX_VALUE
        }
    }
}
