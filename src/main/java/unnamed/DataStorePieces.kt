package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File
import kotlin.coroutines.Continuation

/** Holds the context whose files keep the preferences store. */
class FileHolder(val context: Context)

private var preferencesStore: DataStore<Preferences>? = null

/** The one preferences store of this process, kept in the app's files. */
fun Context.dataStoreOf(): DataStore<Preferences> = synchronized(FileHolder::class) {
    preferencesStore ?: PreferenceDataStoreFactory.create {
        File(applicationContext.filesDir, "datastore/app.preferences_pb")
    }.also { preferencesStore = it }
}

/**
 * Sets value under key. The completion is that of the caller's compiled lambda, kept for its call
 * shape.
 */
class ValueAction(
    private val key: Preferences.Key<Long>,
    private val value: Long,
    private val completion: Continuation<*>?,
) : (MutablePreferences) -> Unit {
    override fun invoke(preferences: MutablePreferences) {
        preferences[key] = value
    }
}

/**
 * Turns the stored preferences into an edited copy for DataStore.updateData. The completion and
 * arity are those of the caller's compiled lambda, kept for its call shape.
 */
class EditTransform(
    private val action: (MutablePreferences) -> Unit,
    private val completion: Continuation<*>?,
    private val arity: Int,
) : suspend (Preferences) -> Preferences {
    override suspend fun invoke(preferences: Preferences): Preferences =
        preferences.toMutablePreferences().also(action)
}

/** Receives each value a store's flow hands on. */
interface DataStoreFlow {
    suspend fun transform(value: Any?)
}

/** A store's state as its flow reports it. */
sealed interface QueryResult

class CancelResult(val error: Throwable) : QueryResult

class ValueResult(val value: Any?) : QueryResult

object JobResult : QueryResult

object SkipResult : QueryResult

object Marker : QueryResult
