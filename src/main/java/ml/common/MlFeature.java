/*
 * Enumerates five ML feature kinds; three constants also carry their own KeepForSdk annotation.
 */
package ml.common;

import com.google.android.gms.common.annotation.KeepForSdk;

@KeepForSdk
public enum MlFeature {
    FACE_DETECTION,
    SMART_REPLY,
    @KeepForSdk
    TRANSLATE,
    @KeepForSdk
    ENTITY_EXTRACTION,
    @KeepForSdk
    TOXICITY_DETECTION
}
