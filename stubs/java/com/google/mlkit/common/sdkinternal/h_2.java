// Stand-in for ML Kit common's sdkinternal marker interface for task inputs (not served here; named as the code calls it).
package com.google.mlkit.common.sdkinternal;

public interface h_2 {
}
