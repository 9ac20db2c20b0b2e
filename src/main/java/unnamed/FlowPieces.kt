package unnamed

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

typealias ProducerBlock = suspend (ProducerCoroutineScope) -> Unit

/** A flow whose every collection runs its producer anew. */
interface ProducerFlow : Flow<Any?>

/** The producer's end of the channel: what it sends reaches the collector. */
class ChannelProducer(private val channel: Channel<Any?>) {
    suspend fun send(value: Any?) = channel.send(value)
    fun close() = channel.close()
    @OptIn(DelicateCoroutinesApi::class)
    fun isClosedForSend() = channel.isClosedForSend
}

class ProducerCoroutineScope(val channel: ChannelProducer)

/**
 * Runs the producer in the given context beside the collector, through a channel of the given
 * capacity and overflow policy. A producer failure ends the collection with that failure.
 */
abstract class ChannelBackedFlow(
    val context: CoroutineContext,
    val capacity: Int,
    val overflow: BufferOverflow,
) : ProducerFlow {
    abstract suspend fun runProducer(scope: ProducerCoroutineScope)

    override suspend fun collect(collector: FlowCollector<Any?>) = coroutineScope {
        val channel = Channel<Any?>(capacity, overflow)
        launch(context) { runProducer(ProducerCoroutineScope(ChannelProducer(channel))) }
        for (value in channel) collector.emit(value)
    }

    override fun toString(): String = "ChannelBackedFlow[context=$context, capacity=$capacity, overflow=$overflow]"
}
