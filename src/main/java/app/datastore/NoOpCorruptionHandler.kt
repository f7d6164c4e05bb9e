/*
 * A DataStore corruption handler that rethrows each CorruptionException rather than returning
 * replacement data.
 */
package app.datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler

internal class NoOpCorruptionHandler<T> : CorruptionHandler<T> {

    override suspend fun handleCorruption(ex: CorruptionException): T {
        throw ex
    }

}
