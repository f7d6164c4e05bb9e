package model

import android.graphics.Rect

/** A face found in a photo; bounds are in the photo's bitmap pixels. */
data class DetectedFace(val bounds: Rect)
