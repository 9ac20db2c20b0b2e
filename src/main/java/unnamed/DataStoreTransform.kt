/*
 * Adapts incoming values before handing them to a delegate DataStoreFlow, with caseId choosing the
 * adaptation.
 */
package unnamed

import androidx.datastore.preferences.core.Preferences

internal class DataStoreTransform(
    private val delegate: DataStoreFlow,
    private val caseId: Int,
) : DataStoreFlow {
    override suspend fun transform(value: Any?) {
        // For caseId 0, value is cast to QueryResult. A ValueResult forwards its value and a
        // CancelResult rethrows its stored error. The remaining variants throw
        // IllegalStateException. Any other caseId casts value to Preferences and forwards only its
        // key set.
        when (caseId) {
            0 -> {
                when (val event = value as QueryResult) {
                    is CancelResult -> throw event.error
                    is ValueResult -> delegate.transform(event.value)
                    is JobResult,
                    is SkipResult,
                    is Marker -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                }
            }

            else -> {
                delegate.transform((value as Preferences).asMap().keys)
            }
        }
    }
}
