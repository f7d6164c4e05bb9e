package core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Collection;

/**
 * One undoable edit of the erase mask: a bitmap drawn at the origin or a stroked path.
 */
public class EditStep {
    private final Bitmap bitmap;
    private final Path path;
    private final Paint paint;

    public EditStep(Bitmap bitmap, Paint paint) {
        this.bitmap = bitmap;
        this.path = null;
        this.paint = paint;
    }

    public EditStep(Path path, Paint paint) {
        this.bitmap = null;
        this.path = path;
        this.paint = paint;
    }

    public void drawOn(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        } else {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Recycles the steps' bitmaps and empties the collection.
     */
    public static void clearAll(Collection<EditStep> steps) {
        for (EditStep step : steps) {
            if (step.bitmap != null && !step.bitmap.isRecycled()) {
                step.bitmap.recycle();
            }
        }
        steps.clear();
    }
}
