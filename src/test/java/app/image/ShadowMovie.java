// Robolectric shadow of android.graphics.Movie, whose GIF decoder is native: decodes with Glide's gifdecoder.
package app.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric puts this shadow in place of Movie's native GIF code. nativeDecodeStream fills in
 * the frames and timing, setTime stores a position, and draw paints the frame that is current at
 * that position.
 */
@Implements(Movie.class)
public class ShadowMovie {
    /**
     * frames and starts are parallel lists. starts.get(i) is when frames.get(i) begins, so both
     * grow in the same loop and starts rises steadily.
     */
    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> starts = new ArrayList<>();
    private int width, height, duration, time;

    @Implementation
    protected static Movie nativeDecodeStream(InputStream is) throws IOException {
        // This provider allocates a fresh object for each request and never pools. Its release
        // methods do nothing.
        StandardGifDecoder decoder = new StandardGifDecoder(new GifDecoder.BitmapProvider() {
            public Bitmap obtain(int w, int h, Bitmap.Config config) { return Bitmap.createBitmap(w, h, config); }
            public void release(Bitmap bitmap) {}
            public byte[] obtainByteArray(int size) { return new byte[size]; }
            public void release(byte[] bytes) {}
            public int[] obtainIntArray(int size) { return new int[size]; }
            public void release(int[] array) {}
        });
        // A decode status other than OK, or a GIF with no frames, returns null. Because of this,
        // draw never indexes an empty frame list.
        if (decoder.read(is.readAllBytes()) != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) return null;
        // The Movie is built through its long-argument constructor. Its attached shadow is then
        // fetched so that its fields can be filled in.
        Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
        ShadowMovie shadow = Shadow.extract(movie);
        shadow.width = decoder.getWidth();
        shadow.height = decoder.getHeight();
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            // advance must run before getNextFrame. Each frame starts at the sum of the earlier
            // delays: delays 100 and 50 give starts 0 and 100, with a duration of 150.
            decoder.advance();
            shadow.starts.add(shadow.duration);
            shadow.frames.add(decoder.getNextFrame());
            shadow.duration += decoder.getDelay(i);
        }
        return movie;
    }

    @Implementation
    protected int width() { return width; }

    @Implementation
    protected int height() { return height; }

    @Implementation
    protected int duration() { return duration; }

    @Implementation
    protected boolean setTime(int t) {
        time = t;
        return true;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        draw(canvas, x, y, null);
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y, Paint paint) {
        int i = frames.size() - 1;
        while (i > 0 && starts.get(i) > time) i--;
        canvas.drawBitmap(frames.get(i), x, y, paint);
    }
}
