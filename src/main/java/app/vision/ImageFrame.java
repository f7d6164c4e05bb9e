/*
 * Wraps one image as a vision task input, either a Bitmap or an NV21 or YV12 ByteBuffer, together
 * with its width, height and rotation. Instances come only from the two static factories, which
 * time the construction and pass its dimensions, byte size and rotation to logCreation. Each frame
 * holds just one source: bitmap frames have a null buffer and format -1, and buffer frames have a
 * null bitmap. Every frame returns null for the media image, the planes and the transform matrix.
 */
package app.vision;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.media.Image;
import android.os.SystemClock;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.mlkit_vision_common.zzlg;
import com.google.android.gms.internal.mlkit_vision_common.zzli;
import com.google.mlkit.common.sdkinternal.MLTaskInput;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ImageFrame implements MLTaskInput {
   private final int width;
   private final int height;
   private final int rotation;
   private final int format;
   private volatile Bitmap bitmap;
   private final Matrix transformMatrix;
   private volatile ByteBuffer buffer;

   public static ImageFrame fromBitmap(Bitmap bitmap, int rotation) {
      long start = SystemClock.elapsedRealtime();
      ImageFrame ret = new ImageFrame(bitmap, rotation);
      // Passes format -1 and api 1 for the bitmap path; the size is the bitmap's allocation, which
      // can be larger than its pixel data.
      logCreation(-1, 1, start, bitmap.getHeight(), bitmap.getWidth(), bitmap.getAllocationByteCount(), rotation);
      return ret;
   }

   public static ImageFrame fromByteBuffer(ByteBuffer imageBuffer, int width, int height, int rotation, int format) {
      long start = SystemClock.elapsedRealtime();
      ImageFrame ret = new ImageFrame(imageBuffer, width, height, rotation, format);
      // The buffer path passes the real format, api 3, and the buffer's limit as its size.
      logCreation(format, 3, start, height, width, imageBuffer.limit(), rotation);
      return ret;
   }

   private static void logCreation(int format, int api, long start, int height, int width, int size, int rotation) {
      zzli.zza(zzlg.zzb("vision-common"), format, api, start, height, width, size, rotation);
   }

   private ImageFrame(Bitmap bitmap, int rotation) {
      // checkNotNull throws NullPointerException for a null bitmap; width and height are taken
      // from the bitmap, so callers supply only the rotation.
      this.bitmap = Preconditions.checkNotNull(bitmap);
      this.width = bitmap.getWidth();
      this.height = bitmap.getHeight();
      this.rotation = rotation;
      this.format = -1;
      this.transformMatrix = null;
   }

   @KeepForSdk
   public Bitmap getBitmap() {
      return this.bitmap;
   }

   @KeepForSdk
   public Image getMediaImage() {
      return null;
   }

   @KeepForSdk
   public Image.Plane[] getPlanes() {
      return null;
   }

   @KeepForSdk
   public ByteBuffer getByteBuffer() {
      return this.buffer;
   }

   @KeepForSdk
   public Matrix getTransformMatrix() {
      return this.transformMatrix;
   }

   @KeepForSdk
   public int getFormat() {
      return this.format;
   }

   @KeepForSdk
   public int getHeight() {
      return this.height;
   }

   @KeepForSdk
   public int getRotation() {
      return this.rotation;
   }

   @KeepForSdk
   public int getWidth() {
      return this.width;
   }

   private ImageFrame(ByteBuffer imageBuffer, int width, int height, int rotation, int format) {
      // Only NV21 (17) and YV12 (842094169) buffers are accepted
      boolean supportedFormat;
      switch(format) {
         case ImageFormat.NV21:
            supportedFormat = true;
            break;
         case ImageFormat.YV12:
            supportedFormat = true;
            break;
         default:
            supportedFormat = false;
      }

      // An unsupported format fails here with IllegalArgumentException, before any field is set.
      Preconditions.checkArgument(supportedFormat);
      this.buffer = Preconditions.checkNotNull(imageBuffer);
      // The limit must be greater than width times height, one luma byte per pixel; for 640x480
      // that means over 307200 bytes, while a full NV21 frame of that size has 460800.
      Preconditions.checkArgument(imageBuffer.limit() > width * height, "Image dimension, ByteBuffer size and format don't match. Please check if the ByteBuffer is in the decalred format.");
      ((Buffer) imageBuffer).rewind();
      this.width = width;
      this.height = height;
      this.rotation = rotation;
      this.format = format;
      this.transformMatrix = null;
   }
}
