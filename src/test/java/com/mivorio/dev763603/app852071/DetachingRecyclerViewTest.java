package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
    @Test
    public void smoke() {
        Activity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertNotNull(a.getResources().getString(R.string.app_name));
    }
}
