// Stand-in for ML Kit's FaceDetection (not served here): finds frontal faces with OpenCV's LBP cascade
// (org.openpnp:opencv and its Linux natives; the cascade file from OpenCV ships in stubs/resources).
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.gms.tasks.TaskCompletionSource;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Each detector from getClient runs OpenCV's LBP frontal-face cascade on the calling thread, so
 * process returns a task already completed, unlike ML Kit's, which completes later. The cascade
 * loads once, on the first call, and the class lock serialises detection.
 */
public class FaceDetection {
    private static CascadeClassifier cascade;

    public static FaceDetector getClient() {
        return image -> {
            TaskCompletionSource<List<Face>> source = new TaskCompletionSource<>();
            try {
                source.setResult(detect(image.getBitmapInternal()));
            } catch (Exception e) {
                source.setException(e);
            }
            return source.getTask();
        };
    }

    private static synchronized List<Face> detect(Bitmap bitmap) throws Exception {
        if (cascade == null) {
            nu.pattern.OpenCV.loadLocally();
            File file = File.createTempFile("lbpcascade_frontalface", ".xml");
            file.deleteOnExit();
            try (InputStream in = FaceDetection.class.getResourceAsStream("lbpcascade_frontalface.xml")) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            cascade = new CascadeClassifier(file.getPath());
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] luma = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            luma[i] = (byte) ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000);
        }
        Mat gray = new Mat(height, width, CvType.CV_8UC1);
        gray.put(0, 0, luma);
        Imgproc.equalizeHist(gray, gray);
        MatOfRect found = new MatOfRect();
        cascade.detectMultiScale(gray, found);
        List<Face> faces = new ArrayList<>();
        for (org.opencv.core.Rect r : found.toArray()) {
            faces.add(new Face(new Rect(r.x, r.y, r.x + r.width, r.y + r.height)));
        }
        return faces;
    }
}
