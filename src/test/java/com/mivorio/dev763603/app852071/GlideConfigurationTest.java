/*
 * Checks that the Glide instance built for the application decodes as PREFER_ARGB_8888, reading
 * the format through Glide's non-public getDecodeFormat.
 */
package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void manifestModuleSetsArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide 3.8.0 has no public getter for the decode format (its default is PREFER_RGB_565).
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // setAccessible lets the test call the method although it is not public.
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
