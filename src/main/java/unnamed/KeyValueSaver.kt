/*
 * Updates the app's preferences DataStore with an EditTransform built from a long key named key
 * and expiryMillis, and returns what updateData yields.
 */
package unnamed

import androidx.datastore.preferences.core.longPreferencesKey

internal class KeyValueSaver(
    private val key: String,
    private val host: FileHolder,
    private val expiryMillis: Long,
) {
    suspend operator fun invoke(): Any? {
        val preferenceKey = longPreferencesKey(key)
        return host.context.dataStoreOf().updateData(
            EditTransform(ValueAction(preferenceKey, expiryMillis, null), null, 1)
        )
    }
}
