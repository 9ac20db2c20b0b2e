package unnamed

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class KotlinRuntimeTest {
    @Test fun classReferenceNamesEqualityAndArity() {
        class Local
        val names = listOf(ArrayList::class.java, Int::class.java, IntArray::class.java,
            Array<String>::class.java, object : Any() {}.javaClass, Local::class.java)
            .map { ClassReference(it).simpleName }
        assertEquals(listOf("ArrayList", "Int", "IntArray", "Array", null, "Local"), names)
        val int = ClassReference(Int::class.java)
        assertEquals(int, ClassReference(Int::class.javaObjectType))
        assertEquals(int.hashCode(), ClassReference(Int::class.javaObjectType).hashCode())
        assertNotEquals(int, ClassReference(Long::class.java))
        assertEquals(2, ClassReference.FUNCTION_CLASSES[Function2::class.java])
    }

    @Test fun emptyContextHoldsNothing() {
        val key = object : CoroutineContext.Key<CoroutineContext.Element> {}
        val ctx = EmptyCoroutineContext.INSTANCE
        assertNull(ctx.get(key))
        assertEquals("start", ctx.fold("start") { _: Any?, _: Any? -> fail() })
        assertSame(ctx, ctx.minusKey(key))
        val other = object : CoroutineContext by ctx {}
        assertSame(other, ctx.plus(other))
    }

    @Test fun invokeContinuationCompletesOnce() {
        val results = mutableListOf<Result<Any?>>()
        val c = InvokeContinuation(Continuation<Any?>(kotlin.coroutines.EmptyCoroutineContext) { results += it }, null) { COROUTINE_SUSPENDED }
        c.resumeWith(Result.success(Unit))
        assertTrue(results.isEmpty())
        c.resumeWith(Result.success("done"))
        assertEquals(listOf(Result.success<Any?>("done")), results)
        c.resumeWith(Result.success("again"))
        assertEquals("This coroutine had already completed", results[1].exceptionOrNull()!!.message)
    }

    @Test fun switchFunctionKinds() {
        val self = object : BaseCollection() {
            override val size get() = 2
            override fun iterator(): MutableIterator<Any?> = mutableListOf<Any?>(1, this).iterator()
        }
        assertEquals("[1, (this Collection)]", self.toString())

        val repo = Repository()
        val cause = Exception("x")
        SwitchFunction(1, repo).invoke(cause)
        assertSame(cause, (repo.pending.single() as Failure).exception)
        assertFalse(repo.closed)
        repo.stream()
        SwitchFunction(1, repo).invoke(null)
        assertTrue(repo.closed)
        assertEquals(1, repo.pending.size)

        val resumed = mutableListOf<Any?>()
        SwitchFunction(Resumable { resumed += it }, null).invoke("v")
        assertEquals(listOf(null), resumed)
    }

    private fun callbackFlow(block: ProducerBlock) = Class.forName("unnamed.CallbackFlowCollector")
        .declaredConstructors.single().apply { isAccessible = true }
        .newInstance(block, kotlin.coroutines.EmptyCoroutineContext, 0, BufferOverflow.SUSPEND) as Flow<*>

    @Test fun callbackFlowDeliversAndRequiresClose() = runBlocking {
        assertEquals(listOf(1, 2), callbackFlow { it.channel.send(1); it.channel.send(2); it.channel.close() }.toList())
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { callbackFlow { it.channel.send(1) }.toList() } }
        assertTrue(e.message!!.startsWith("'awaitClose { yourCallbackOrListener.cancel() }' should be used"))
    }
}
