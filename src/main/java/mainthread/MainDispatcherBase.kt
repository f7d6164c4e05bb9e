package mainthread

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Base class of the main-thread coroutine dispatchers, which also support delays.
 */
@OptIn(InternalCoroutinesApi::class)
public sealed class MainDispatcherBase : MainCoroutineDispatcher(), Delay
