// Stand-in for ML Kit vision-common's internal logger handle (not served here; the name is the library's own).
package com.google.android.gms.internal.mlkit_vision_common;

public final class zzlg {
    final String libraryName;

    private zzlg(String libraryName) {
        this.libraryName = libraryName;
    }

    public static zzlg zzb(String libraryName) {
        return new zzlg(libraryName);
    }
}
