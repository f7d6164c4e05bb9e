package com.misaza.lib.alphaeditor.module.addtext;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.Arrays;

/**
 * Robolectric lists every file below an asset path ("pack/font.ttf"); a phone lists the path's own
 * entries ("pack"). The font-pack tabs rest on the phone's answer, which this gives.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class AssetDirectoryShadow extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
        return all == null ? null : Arrays.stream(all).map(n -> n.split("/")[0]).distinct().toArray(String[]::new);
    }
}
