// Stand-in for ML Kit common's sdkinternal context, MlKitContext (not served here).
package com.google.mlkit.common.sdkinternal;

public class MlKitContext {
}
