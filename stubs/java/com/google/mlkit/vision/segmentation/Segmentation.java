// Stand-in for ML Kit selfie segmentation (not served here): instead of a model, the background is the
// region joined to the picture's border whose colours stay near the border's mean colour.
package com.google.mlkit.vision.segmentation;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds the mask by flood fill: border pixels near the border's mean colour, and pixels joined to
 * them, become background at 0 and the rest foreground at 1, with no confidence in between;
 * process completes its task before returning.
 */
public class Segmentation {

    /**
     * The options are ignored, so every detector mode behaves alike, and close releases nothing.
     */
    public static Segmenter getClient(SelfieSegmenterOptions options) {
        return new Segmenter() {
            @Override
            public Task<SegmentationMask> process(InputImage image) {
                TaskCompletionSource<SegmentationMask> source = new TaskCompletionSource<>();
                try {
                    source.setResult(segment(image.getBitmapInternal()));
                } catch (RuntimeException e) {
                    source.setException(e);
                }
                return source.getTask();
            }

            @Override
            public void close() {
            }
        };
    }

    private static SegmentationMask segment(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);

        // mean and spread of the border colours
        long sr = 0, sg = 0, sb = 0, sq = 0, n = 0;
        for (int i = 0; i < px.length; i++) {
            int x = i % w, y = i / w;
            if (x != 0 && y != 0 && x != w - 1 && y != h - 1) continue;
            int r = Color.red(px[i]), g = Color.green(px[i]), b = Color.blue(px[i]);
            sr += r; sg += g; sb += b; sq += r * r + g * g + b * b; n++;
        }
        int mr = (int) (sr / n), mg = (int) (sg / n), mb = (int) (sb / n);
        double variance = (double) sq / (3 * n) - (mr * mr + mg * mg + mb * mb) / 3.0;
        int tolerance = (int) Math.min(100, 24 + 2 * Math.sqrt(Math.max(0, variance)));

        // grow the background inwards from every border pixel near the mean colour
        boolean[] background = new boolean[w * h];
        int[] queue = new int[w * h];
        int head = 0, tail = 0;
        for (int i = 0; i < px.length; i++) {
            int x = i % w, y = i / w;
            if ((x == 0 || y == 0 || x == w - 1 || y == h - 1) && near(px[i], mr, mg, mb, tolerance)) {
                background[i] = true;
                queue[tail++] = i;
            }
        }
        while (head < tail) {
            int i = queue[head++];
            int x = i % w, y = i / w;
            int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
            for (int j : next) {
                if (j >= 0 && !background[j] && near(px[j], mr, mg, mb, tolerance)) {
                    background[j] = true;
                    queue[tail++] = j;
                }
            }
        }

        ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        for (boolean b : background) buffer.putFloat(b ? 0f : 1f);
        buffer.rewind();
        return new SegmentationMask(buffer, w, h);
    }

    private static boolean near(int color, int r, int g, int b, int tolerance) {
        return Color.alpha(color) == 0 || (Math.abs(Color.red(color) - r) <= tolerance
                && Math.abs(Color.green(color) - g) <= tolerance
                && Math.abs(Color.blue(color) - b) <= tolerance);
    }
}
