/*
 * Robolectric unit checks for shared helpers: a map that keeps iterating while entries are
 * removed, building image frames from buffers and bitmaps, network detection, passing uncaught
 * exceptions on to an earlier handler, copying a content URI into a file, and the app-open ad
 * manager. Each test builds its inputs through Robolectric shadows of the connectivity manager,
 * content resolver and main looper, or through the MobileAds.testFill hook. Global state that a
 * test changes, such as the default uncaught-exception handler and MobileAds.testFill, is put back
 * in a finally block so later tests start from the usual state.
 */
package app.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.vision.ImageFrame;
import util.collections.SafeIterableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The foundation pieces that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    public void safeIterableMapKeepsIteratingWhileEntriesAreRemoved() {
        SafeIterableMap<String, Integer> map = new SafeIterableMap<>();
        map.putIfAbsent("a", 1);
        map.putIfAbsent("b", 2);
        map.putIfAbsent("c", 3);
        List<String> seen = new ArrayList<>();
        for (Iterator<Map.Entry<String, Integer>> it = map.iterator(); it.hasNext(); ) {
            String key = it.next().getKey();
            seen.add(key);
            if (key.equals("a")) {
                // "b" is removed after "a" has been returned but before the iterator reaches "b".
                // The assertions below expect the iterator to skip the removed entry instead of
                // failing, so seen ends as [a, c].
                map.remove("b");
            }
        }
        assertEquals(List.of("a", "c"), seen);
        // A size of 2 shows the removal took effect while an iteration was live.
        assertEquals(2, map.size());
    }

    @Test
    public void imageFrameAcceptsNv21AndYv12BuffersOnly() {
        // The buffer is 4*4*3/2 = 24 bytes for a 4x4 frame: 16 for one full plane plus 8 more. The
        // same buffer is reused for each format code below.
        ByteBuffer buffer = ByteBuffer.allocate(4 * 4 * 3 / 2);
        // Each accepted format code comes back unchanged from getFormat.
        assertEquals(17, ImageFrame.fromByteBuffer(buffer, 4, 4, 0, 17).getFormat());
        assertEquals(842094169, ImageFrame.fromByteBuffer(buffer, 4, 4, 0, 842094169).getFormat());
        // Any other format code, here 35, is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ImageFrame.fromByteBuffer(buffer, 4, 4, 0, 35));
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        // A bitmap frame reports the bitmap's own width of 3, even with a rotation of 90 passed
        // in.
        assertEquals(3, ImageFrame.fromBitmap(bitmap, 90).getWidth());
    }

    @Test
    public void networkHelperSeesWifiAndNoNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Wi-Fi capabilities are attached to whichever network the shadow reports as active, so
        // the helper sees a Wi-Fi transport on it.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), wifi);
        assertTrue(NetworkHelper.Companion.isNetworkAvailable(context));

        // Both the default-network flag and the older active network info are cleared, so the
        // helper finds no active network on either path.
        shadowOf(manager).setDefaultNetworkActive(false);
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(NetworkHelper.Companion.isNetworkAvailable(context));
    }

    @Test
    public void crashHandlerHandsTheExceptionOnToThePreviousHandler() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passed = new Throwable[1];
        // The handler that is default when CrashHandler is constructed is the one that receives
        // the exception later. So a recording lambda is installed just before construction, and
        // the original is restored in finally even if construction throws.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
        CrashHandler handler;
        try {
            handler = new CrashHandler();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        RuntimeException crash = new RuntimeException("boom");
        // uncaughtException is called directly on the current thread. assertSame then requires the
        // very same Throwable instance to reach the recording handler.
        handler.uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, passed[0]);
    }

    @Test
    public void fileFromUriCopiesWithoutADisplayNameAndFailsWhenTheCopyFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri photo = Uri.parse("content://photos/1");
        RoboCursor noName = new RoboCursor();
        // This cursor has only a _size column and no rows, so no display name can be read, and the
        // helper must still produce a copy.
        noName.setColumnNames(List.of("_size"));
        noName.setResults(new Object[0][]);
        shadowOf(context.getContentResolver()).setCursor(photo, noName);
        shadowOf(context.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        File copy = FileHelper.Companion.getFileFromUri(context, photo, false);
        // The copy must hold all 3 bytes of the registered stream.
        assertEquals(3, Files.readAllBytes(copy.toPath()).length);

        // No stream is registered for this one, so reading it fails.
        assertNull(FileHelper.Companion.getFileFromUri(context, Uri.parse("content://photos/2"), false));
    }

    @Test
    public void appOpenAdTellsTheCallerToGoOnWhileAnotherAdShows() {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FullScreenContentCallback[] shown = new FullScreenContentCallback[1];
        // When an ad is loaded, this fake AppOpenAd is returned. It records the callback it is
        // given and its show does nothing, so the ad stays "on screen" until the callback is
        // dismissed by hand.
        MobileAds.testFill = (format, id) -> new AppOpenAd() {
            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
                shown[0] = callback;
            }

            @Override
            public void show(Activity activity) {}
        };
        try {
            // APP_OPEN_COUNTER is seeded to 1 before the first manager is built. With this value
            // and the constructor arguments below, the first showAdIfAvailable call shows an ad,
            // which assertNotNull confirms.
            Prefs.putPreference(context, "APP_OPEN_COUNTER", 1);
            AppOpenAdManager first = new AppOpenAdManager(RuntimeEnvironment.getApplication(), Activity.class, "unit", 1, true);
            // Pending main-looper work runs here, so the load started by construction finishes
            // before the ad is asked to show.
            ShadowLooper.idleMainLooper();
            first.showAdIfAvailable(activity, () -> {});
            assertNotNull(shown[0]);
            boolean[] goesOn = new boolean[1];
            // A second manager, asked while the first ad is still showing and was never dismissed,
            // must run its continuation at once.
            new AppOpenAdManager(RuntimeEnvironment.getApplication(), Activity.class, "unit", 1, true)
                    .showAdIfAvailable(activity, () -> goesOn[0] = true);
            assertTrue(goesOn[0]);
        } finally {
            MobileAds.testFill = null;
            // Dismissing the captured ad ends the "ad showing" state, so later tests do not start
            // with an ad still open.
            if (shown[0] != null) shown[0].onAdDismissedFullScreenContent();
        }
    }
}
