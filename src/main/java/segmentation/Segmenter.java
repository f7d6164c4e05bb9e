package segmentation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.Segmentation;
import com.google.mlkit.vision.segmentation.SegmentationMask;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

import java.nio.FloatBuffer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Selfie segmentation of a picture into an erase mask.
 */
public class Segmenter {
    private final com.google.mlkit.vision.segmentation.Segmenter client;

    public Segmenter(Context context) {
        client = Segmentation.getClient(new SelfieSegmenterOptions.Builder()
                .setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE)
                .build());
    }

    /**
     * Calls back on the main thread with a mask of the bitmap's size, opaque where the background
     * is; on failure the mask is empty and the error is given.
     */
    public void segment(Bitmap bitmap, Function2<Bitmap, Exception, Unit> callback) {
        Bitmap mask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        client.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(result -> {
                    FloatBuffer confidence = result.getBuffer().asFloatBuffer();
                    int[] pixels = new int[result.getWidth() * result.getHeight()];
                    for (int i = 0; i < pixels.length; i++) {
                        pixels[i] = confidence.get(i) < 0.5f ? Color.GREEN : Color.TRANSPARENT;
                    }
                    mask.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
                    callback.invoke(mask, null);
                })
                .addOnFailureListener(e -> callback.invoke(mask, e));
    }
}
