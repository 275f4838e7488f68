/*
 * Checks that Robolectric loads the app's resources, resolving the app_name string through the
 * application context.
 */
package app.res;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appNameResolves() {
        assertEquals("BLE Data Transfer", RuntimeEnvironment.getApplication().getString(com.telvitor.ble_datatrans.R.string.app_name));
    }
}
