package unnamed

import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.preferencesOf
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesStoreTest {
    @Test fun savedValueIsReadBackAndReplaced() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val key = longPreferencesKey("expiry")
        KeyValueSaver("expiry", FileHolder(context), 5L)()
        assertEquals(5L, context.dataStoreOf().data.first()[key])
        KeyValueSaver("expiry", FileHolder(context), 7L)()
        assertEquals(7L, context.dataStoreOf().data.first()[key])
    }

    @Test fun transformUnwrapsStatesAndForwardsKeys() = runBlocking {
        val got = mutableListOf<Any?>()
        val sink = object : DataStoreFlow { override suspend fun transform(value: Any?) { got += value } }
        val states = DataStoreTransform(sink, 0)
        states.transform(ValueResult("v"))
        val error = Exception("gone")
        assertSame(error, runCatching { states.transform(CancelResult(error)) }.exceptionOrNull())
        for (state in listOf(JobResult, SkipResult, Marker))
            assertTrue((runCatching { states.transform(state) }.exceptionOrNull() as IllegalStateException).message!!.startsWith("This is a bug in DataStore."))
        val key = longPreferencesKey("k")
        DataStoreTransform(sink, 1).transform(preferencesOf(key to 1L))
        assertEquals(listOf("v", setOf(key)), got)
    }
}
