package mainthread

import android.os.Build
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class PreHandlerUncaughtExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
    CoroutineExceptionHandler {
    @Volatile
    private var _preHandler: Any? = this // this as a non-null unset marker

    private val preHandler: Method?
        get() {
            var preHandler = this@PreHandlerUncaughtExceptionHandler._preHandler
            // Two threads may both run the lookup; each stores the same outcome.
            if (preHandler !== this) return preHandler as Method?    // already init?
            // try to init
            preHandler = try {
                var method =
                    Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler")
                // only a public static method is used
                if (method.modifiers and (Modifier.PUBLIC or Modifier.STATIC) != (Modifier.PUBLIC or Modifier.STATIC))
                    method = null
                method
            } catch (ex: Throwable) {
                // Any failure, such as NoSuchMethodException, is cached as null and never retried.
                null // something went wrong -- no pre-handler
            }
            _preHandler = preHandler // set up cached value
            return preHandler as Method? // and return the result
        }

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return // nothing to do below API 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { // the pre-handler is called manually on API 26 and 27
            // If the result is not an UncaughtExceptionHandler, the cast gives null and nothing is
            // called.
            val handler = preHandler?.invoke(null) as? Thread.UncaughtExceptionHandler
            handler?.uncaughtException(Thread.currentThread(), exception)
        }
    }
}
