/*
 * Checks that WeakListenerContainer keeps a listener added twice only once, yields that listener
 * when iterated and is empty after removing it. It also reads the app name string, to show that
 * the resources load under Robolectric.
 */
package com.ss.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ss.android.gallery.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeakListenerContainerTest {

    @Test
    public void holdsEachListenerOnceUntilRemoved() {
        WeakListenerContainer<Runnable> container = new WeakListenerContainer<Runnable>();
        Runnable listener = new Runnable() {
            public void run() {
            }
        };
        container.addListener(listener);
        // The repeated add is the duplicate case; the loop below must still count exactly 1.
        container.addListener(listener);
        int count = 0;
        for (Runnable r : container) {
            assertEquals(listener, r);
            count++;
        }
        assertEquals(1, count);
        container.removeListener(listener);
        // A single removeListener is enough because the container held only one entry.
        assertTrue(container.isEmpty());
        // the committed R ids reach the packed resources
        assertEquals("PPMM Gallery", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
