/*
 * Checks ResourcePatcher, which rewrites the int fields of a generated R class by name so they
 * match the ids the running package's Resources resolve. After fill, a color id agrees with
 * getIdentifier and resolves to its value, a styleable array holds the patched attr id, and a name
 * with no resource is refused with IllegalArgumentException instead of yielding 0.
 */
package com.duanqu.qupai.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.res.Resources;


import com.duanqu.qupai.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcePatcherTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fillRewritesIdsToThoseTheRunningPackageResolves() throws Exception {
        ResourcePatcher.fill(context, "com.duanqu.qupai.recorder.R");

        Resources res = context.getResources();
        assertEquals(res.getIdentifier("qupai_transparent", "color", context.getPackageName()),
                R.color.qupai_transparent);
        assertEquals(0x00000000, res.getColor(R.color.qupai_transparent, null));
        // The styleable array entry at its index constant must equal the patched attr id, so
        // arrays are rewritten together with the plain ids.
        assertEquals(R.attr.weightWidth, R.styleable.WeightLayout[R.styleable.WeightLayout_weightWidth]);
    }

    @Test
    public void unknownNameIsRefusedRatherThanResolvedToZero() {
        assertThrows(IllegalArgumentException.class, () -> ResourcePatcher.getIdentifier(
                context.getResources(), "no_such_color", "color", context.getPackageName()));
    }
}
