/*
 * Pins literal resource IDs to the resource types they must keep, so any renumbering of those
 * resources shows up here.
 */
package app.res;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinnedIdsTest {

    @Test
    public void numericIdsInTheCodeNameResourcesOfTheirType() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Paired by index with the types below; both arrays must keep the same length and order.
        int[] ids = {2130903074, 2131099685, 2131230845, 2131296371, 2131492946, 2131623936, 2131821089, 2131887252, 2132017153};
        String[] types = {"array", "color", "drawable", "id", "layout", "mipmap", "string", "style", "xml"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(types[i], res.getResourceTypeName(ids[i]));
        }
        assertEquals("fragment_at", res.getResourceEntryName(2131492946));
        assertEquals(15, res.getStringArray(2130903074).length);
    }
}
