/*
 * Checks that the Glide instance built for the application decodes with PREFER_ARGB_8888, reading
 * Glide's private decodeFormat field through reflection, which shows that the module named in the
 * manifest was applied.
 */
package com.norridor.kumpulanlagureligiramadhan;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideAppliesTheModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        // Glide 3.7.0's own default is PREFER_RGB_565
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
