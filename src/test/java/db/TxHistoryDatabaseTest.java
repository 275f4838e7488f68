/*
 * Robolectric tests of TxHistoryDatabase: rows go in through upsert and come back from loadRecent
 * filtered by the first ImageHeader argument and the flag, one per text, newest first, at most
 * ten.
 */
package db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.firmware2.ImageHeader;

@RunWith(RobolectricTestRunner.class)
public class TxHistoryDatabaseTest {

    @Test
    public void keepsOneRowPerTextNewestFirstPerKind() {
        TxHistoryDatabase db = new TxHistoryDatabase(RuntimeEnvironment.getApplication());
        db.upsert(new ImageHeader(1, 100, "hello", true));
        db.upsert(new ImageHeader(1, 200, "world", true));
        // Same key, text and flag as the first call, so the test expects that row to be replaced
        // rather than a third row added.
        db.upsert(new ImageHeader(1, 300, "hello", true));
        db.upsert(new ImageHeader(1, 400, "01 02", false));
        db.upsert(new ImageHeader(2, 500, "other", true));

        List<?> text = db.loadRecent(1, true);
        assertEquals(2, text.size());
        assertEquals("hello", ((ImageHeader) text.get(0)).name);
        // 300, not 100: the replaced row carries the latest size and sorts ahead of "world".
        assertEquals(300, ((ImageHeader) text.get(0)).size);
        assertEquals("01 02", ((ImageHeader) db.loadRecent(1, false).get(0)).name);
        db.close();
    }

    @Test
    public void loadsAtMostTenRows() {
        TxHistoryDatabase db = new TxHistoryDatabase(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 12; i++) {
            db.upsert(new ImageHeader(3, i, "m" + i, true));
        }
        // Twelve distinct names would give twelve rows, so the expected 10 shows loadRecent caps
        // its result.
        assertEquals(10, db.loadRecent(3, true).size());
        db.close();
    }
}
