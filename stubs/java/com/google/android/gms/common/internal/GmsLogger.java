// Stand-in for Play services basement (not served here): a tagged logger.
package com.google.android.gms.common.internal;

public final class GmsLogger {
    private final String tag;
    private final String prefix;

    public GmsLogger(String tag, String prefix) {
        Preconditions.checkArgument(tag.length() <= 23, "tag \"" + tag + "\" is longer than the 23 character maximum");
        this.tag = tag;
        this.prefix = prefix;
    }
}
