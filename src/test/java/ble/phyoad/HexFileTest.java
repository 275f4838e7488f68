/*
 * Parses a small Intel HEX file into HexFile partitions, then checks the partition count, the
 * total size and the header built for each partition.
 */
package ble.phyoad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HexFileTest {

    @Test
    public void splitsSegmentsIntoPartitionsWithLittleEndianHeaders() throws Exception {
        File f = File.createTempFile("image", ".hex");
        try (FileWriter w = new FileWriter(f)) {
            // Type 04 records set the upper address. 1FFF with four bytes at 0000 gives segment
            // 1FFF0000, then 1100 with three bytes at 0010 gives 11000010, 7 bytes in total; type
            // 01 ends the file.
            w.write(":020000041FFFDC\n:0400000001020304F2\n:020000041100E9\n:03001000AABBCCB6\n:00000001FF\n");
        }
        HexFile hex = HexFile.open(RuntimeEnvironment.getApplication(), f.getPath(), false);
        assertEquals(2, hex.getPartitionCount());
        assertEquals(7, hex.getTotalSize());

        byte[] header = hex.nextPartition().buildHeader();
        // Segment address 1FFF0000 is written low byte first at offset 6.
        assertArrayEquals(new byte[]{0x00, 0x00, (byte) 0xFF, 0x1F}, Arrays.copyOfRange(header, 6, 10));
        // Byte 10 holds this partition's size, 4.
        assertEquals(4, header[10]);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, hex.nextBlock());

        byte[] second = hex.nextPartition().buildHeader();
        // The second partition follows the first at 4 + 16 - 4 % 4 = 20.
        assertEquals(20, second[2]);
        // Segment address 11000010, written low byte first.
        assertArrayEquals(new byte[]{0x10, 0x00, 0x00, 0x11}, Arrays.copyOfRange(second, 6, 10));
    }
}
