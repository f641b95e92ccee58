package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.miretec.tracker.R;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resources() {
        assertEquals("Tracker", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        assertEquals(com.tornenex.tracker.service.TorneNexApplication.class, RuntimeEnvironment.getApplication().getClass());
    }
}
