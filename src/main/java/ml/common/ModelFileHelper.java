/*
 * Keeps an MlKitContext and names three model directories as static constants, each formatted from
 * com.google.mlkit.%s.models when the class loads.
 */
package ml.common;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.GmsLogger;
import com.google.mlkit.common.sdkinternal.MlKitContext;

@KeepForSdk
public class ModelFileHelper {
    private static final GmsLogger LOGGER;
    public static final String TRANSLATE_MODEL_DIR;
    public static final String CUSTOM_MODEL_DIR;
    /**
     * Package-private, unlike the two public directory names.
     */
    static final String BASE_MODEL_DIR;
    private final MlKitContext mlKitContext;

    static {
        LOGGER = new GmsLogger("ModelFileHelper", "");
        // Yields com.google.mlkit.translate.models; the custom and base names follow the same
        // pattern.
        TRANSLATE_MODEL_DIR = String.format("com.google.mlkit.%s.models", new Object[]{"translate"});
        CUSTOM_MODEL_DIR = String.format("com.google.mlkit.%s.models", new Object[]{"custom"});
        BASE_MODEL_DIR = String.format("com.google.mlkit.%s.models", new Object[]{"base"});
    }

    public ModelFileHelper(MlKitContext mlKitContext) {
        this.mlKitContext = mlKitContext;
    }
}
