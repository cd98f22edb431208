/*
 * Starts the main activity under Robolectric and checks that its tab layout holds exactly two
 * tabs, Downloaded then Online, in that order.
 */
package org.evbelix.adhans;

import static org.junit.Assert.assertEquals;

import com.google.android.material.tabs.TabLayout;

import org.evbelix.adhans.ads.UpdateAdsIDsAsyncTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsBothTabs() {
        // Points the ad id request at a local port, so any request made during start-up stays on
        // this machine.
        UpdateAdsIDsAsyncTask.URL = "http://127.0.0.1:9/";
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Downloaded", tabs.getTabAt(0).getText().toString());
        assertEquals("Online", tabs.getTabAt(1).getText().toString());
    }
}
