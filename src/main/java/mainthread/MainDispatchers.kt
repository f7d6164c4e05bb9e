package mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/* Null when the main dispatcher cannot be created */
@JvmField
val mainDispatcher: MainDispatcherBase? = try {
    // Built once when this file's class loads; any failure, including from reflection in
    // asHandler, leaves this null.
    HandlerContext(Looper.getMainLooper().asHandler(async = true))
} catch (e: Throwable) {
    null /* cannot create main dispatcher -- fallback */
}

@Volatile
private var choreographer: Choreographer? = null

fun Looper.asHandler(async: Boolean): Handler {
    if (!async) return Handler(this)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // createAsync is public from API 28 and returns a Handler whose messages are asynchronous,
        // so sync barriers do not hold them back.
        val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
        return method.invoke(null, this) as Handler
    }
    // before API 28 the hidden async constructor is looked up
    val ctor = try {
        Handler::class.java.getDeclaredConstructor(
            Looper::class.java,
            Handler.Callback::class.java,
            Boolean::class.javaPrimitiveType
        )
    } catch (e: NoSuchMethodException) {
        // hidden ctor is not available -> fall back to a non-async Handler
        return Handler(this)
    }
    // The null callback leaves message handling to the Handler itself; true marks it asynchronous.
    return ctor.newInstance(this, null, true)
}
