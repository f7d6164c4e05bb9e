package app.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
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
                map.remove("b");
            }
        }
        assertEquals(List.of("a", "c"), seen);
        assertEquals(2, map.size());
    }

    @Test
    public void imageFrameAcceptsNv21AndYv12BuffersOnly() {
        ByteBuffer buffer = ByteBuffer.allocate(4 * 4 * 3 / 2);
        assertEquals(17, ImageFrame.fromByteBuffer(buffer, 4, 4, 0, 17).getFormat());
        assertEquals(842094169, ImageFrame.fromByteBuffer(buffer, 4, 4, 0, 842094169).getFormat());
        assertThrows(IllegalArgumentException.class, () -> ImageFrame.fromByteBuffer(buffer, 4, 4, 0, 35));
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        assertEquals(3, ImageFrame.fromBitmap(bitmap, 90).getWidth());
    }

    @Test
    public void networkHelperSeesWifiAndNoNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), wifi);
        assertTrue(NetworkHelper.Companion.isNetworkAvailable(context));

        shadowOf(manager).setDefaultNetworkActive(false);
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(NetworkHelper.Companion.isNetworkAvailable(context));
    }
}
