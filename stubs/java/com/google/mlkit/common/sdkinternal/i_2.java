// Stand-in for ML Kit common's sdkinternal context, MlKitContext (not served here; named as the code calls it).
package com.google.mlkit.common.sdkinternal;

public class i_2 {
}
