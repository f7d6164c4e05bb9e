// Stand-in for ML Kit vision-common's input-image creation logging (not served here; the name is the library's own): logs locally.
package com.google.android.gms.internal.mlkit_vision_common;

import android.os.SystemClock;
import android.util.Log;

public final class zzli {
    private zzli() {
    }

    public static void zza(zzlg logger, int format, int api, long startMs, int height, int width, int size, int rotation) {
        Log.d(logger.libraryName, "InputImage created: format=" + format + " api=" + api + " " + width + "x" + height
                + " size=" + size + " rotation=" + rotation + " in " + (SystemClock.elapsedRealtime() - startMs) + " ms");
    }
}
