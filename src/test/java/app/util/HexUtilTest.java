/*
 * Pins the byte and hex helpers as plain JUnit tests without Robolectric: formatting, parsing, the
 * TextBytes fallback, the byte order of the integer helpers, and chunking.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

import app.text.TextBytes;

public class HexUtilTest {

    @Test
    public void formatsUpperCaseWithSpacesAndNullAsEmpty() {
        assertEquals("0A 1B FF", HexUtil.toHex(new byte[]{0x0A, 0x1B, (byte) 0xFF}));
        assertEquals("", HexUtil.toHex((byte[]) null));
        assertEquals("07", HexUtil.formatByte((byte) 7));
    }

    @Test
    public void parsesEitherCaseSpacesAndOddLength() {
        // Odd length is padded on the left, so "3e8" reads as "03e8", giving 0x03 and 0xE8.
        assertArrayEquals(new byte[]{0x03, (byte) 0xE8}, HexUtil.hexToBytes("3e8"));
        assertArrayEquals(new byte[]{(byte) 0xAB, (byte) 0xCD}, HexUtil.hexToBytes("ab CD"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesTextThatIsNotHex() {
        HexUtil.hexToBytes("12zz");
    }

    @Test
    public void textFallsBackToItsBytesWhenNotHex() {
        assertArrayEquals(new byte[]{0x01, 0x02}, TextBytes.toBytes("0102"));
        // "hi!" is not hex, so TextBytes returns its plain bytes instead of failing as hexToBytes
        // does.
        assertArrayEquals("hi!".getBytes(), TextBytes.toBytes("hi!"));
    }

    @Test
    public void joinsHighByteFirstAndReadsLittleEndian() {
        assertEquals((short) 0xFF01, HexUtil.bytesToShort((byte) 0xFF, (byte) 0x01));
        // bytesToShort keeps the sign, giving -255, while joinBytes returns the unsigned 65281.
        assertEquals(0xFF01, HexUtil.joinBytes((byte) 0xFF, (byte) 0x01));
        byte[] magic = {0x3D, (byte) 0xB8, (byte) 0xF3, (byte) 0x96};
        // With false the first byte is lowest, so 3D B8 F3 96 reads 0x96F3B83D; with true the
        // first byte is highest, so two bytes read 0x3DB8.
        assertEquals(0x96f3b83d, HexUtil.toInt(magic, 0, 4, false));
        assertEquals(0x3DB8, HexUtil.toInt(magic, 0, 2, true));
    }

    @Test
    public void splitsIntoChunksWithAShorterLastOne() {
        // 22 bytes at 20 per chunk give a chunk of 20 and then one of 2.
        List<byte[]> parts = HexUtil.splitChunks(new byte[22], 20);
        assertEquals(2, parts.size());
        assertEquals(2, parts.get(1).length);
        assertEquals(0, HexUtil.chunk(new byte[0], 20).size());
    }
}
