package mainthread

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainDispatcherTest {

    @Test
    fun dispatchesOnTheMainLooperAndResumesAfterTheDelay() {
        val log = mutableListOf<String>()
        CoroutineScope(mainDispatcher!!).launch {
            log += "started on main: ${Looper.myLooper() == Looper.getMainLooper()}"
            delay(1000)
            log += "resumed"
        }
        assertEquals(emptyList<String>(), log)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("started on main: true"), log)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertEquals(1, log.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf("started on main: true", "resumed"), log)
    }
}
