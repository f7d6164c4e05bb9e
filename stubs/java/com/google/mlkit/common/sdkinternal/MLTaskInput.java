// Stand-in for ML Kit common's sdkinternal marker interface for task inputs, MLTaskInput (not served here).
package com.google.mlkit.common.sdkinternal;

public interface MLTaskInput {
}
