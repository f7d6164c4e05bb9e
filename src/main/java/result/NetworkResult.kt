package result

/**
 * The outcome of one call: the parsed body, or the error (an exception or the HTTP status).
 */
sealed class NetworkResult<out T> {
    data class Success<T>(val data: T) : NetworkResult<T>()
    data class Failure(val error: Any?) : NetworkResult<Nothing>()
}
