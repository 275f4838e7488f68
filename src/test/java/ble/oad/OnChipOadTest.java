/*
 * Tests the OAD handlers from OadFactory against a shadowed target exposing the identify, block
 * and control-point characteristics. The setup connects a BleService to the target before each
 * test. Each test then writes an image to a temporary file, prepares a handler, and plays the
 * target by injecting notifications and reading back the latest bytes the handler wrote. The
 * callback records events into a list that is checked in order. Cases cover block-by-block
 * programming, a truncated image, a resend of an earlier block, and header checks on a 512 KB
 * image slot.
 */
package ble.oad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import com.ixreno.ble.BleService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.gatt.GattUuids;

@RunWith(RobolectricTestRunner.class)
public class OnChipOadTest {
    private static final String ADDRESS = "00:11:22:33:44:88";
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new instance per test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    private BleService service;
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt target;

    private final OadCallback callback = new OadCallback() {
        @Override public void onProgress(String a, int offset, int length, long t) { events.add("progress " + offset + "/" + length); }
        @Override public void onFinished(String a, int length, long t) { events.add("finished " + length); }
        @Override public void onStopped(String a, int offset, int length, long t) { events.add("stopped"); }
        @Override public void onBlockSent(byte[] block) { }
        @Override public void onPrepared(String a) { events.add("prepared"); }
        @Override public void onError(String a, int status) { events.add("error " + status); }
    };

    /**
     * One helper serves all three characteristics. Each one notifies, takes writes without
     * response and carries the client-configuration descriptor.
     */
    private static BluetoothGattCharacteristic notifyingChar(java.util.UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(GattUuids.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    @Before
    public void connectTarget() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.setupService(BleService.class);
        service.onBind(new Intent());
        service.connect(ADDRESS, false);
        gatt = service.getGatt(ADDRESS);
        target = shadowOf(gatt);
        BluetoothGattService oad = new BluetoothGattService(GattUuids.OAD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        oad.addCharacteristic(notifyingChar(GattUuids.IMAGE_IDENTIFY));
        oad.addCharacteristic(notifyingChar(GattUuids.IMAGE_BLOCK));
        oad.addCharacteristic(notifyingChar(GattUuids.CONTROL_POINT));
        // The service is registered and its notifications allowed before the connection is
        // reported; discoverServices then makes the shadow expose it to gatt.getService.
        target.addDiscoverableService(oad);
        for (BluetoothGattCharacteristic c : oad.getCharacteristics()) target.allowCharacteristicNotification(c);
        target.notifyConnection(ADDRESS);
        gatt.discoverServices();
    }

    /** A 16-byte header (len counts 4-byte words) followed by the image body; the file holds `stored` bytes. */
    private String image(int words, int stored) throws Exception {
        // Sixteen words give 64 bytes. From byte 16 on, each byte holds its own index, so every
        // block's content differs and can be matched.
        byte[] image = new byte[words * 4];
        for (int i = 16; i < image.length; i++) image[i] = (byte) i;
        image[4] = 1; // ver: image B
        // Only the low byte of len is set, so words must stay below 256.
        image[6] = (byte) words;
        System.arraycopy("EEEE".getBytes(), 0, image, 8, 4);
        File file = folder.newFile();
        // Arrays.copyOf truncates when stored is smaller and pads with zeros when it is larger.
        Files.write(file.toPath(), Arrays.copyOf(image, stored));
        return file.getPath();
    }

    /**
     * The change callback runs on the test thread, so the handler's reaction is visible by the
     * next assertion.
     */
    private void notifyFromTarget(java.util.UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = gatt.getService(GattUuids.OAD_SERVICE).getCharacteristic(uuid);
        c.setValue(value);
        target.getGattCallback().onCharacteristicChanged(gatt, c);
    }

    @Test
    public void imageIsProgrammedBlockByBlockAsTheTargetAsks() throws Exception {
        String path = image(16, 64);
        byte[] file = Files.readAllBytes(new File(path).toPath());
        OadHandler handler = OadFactory.create(service, callback, OadType.cc2541_oad);
        handler.prepare(ADDRESS, path, false);
        assertArrayEquals(new byte[]{0}, target.getLatestWrittenBytes()); // asks for the running image
        // The target reports version 0, length 16 words and uid AAAA, a different version from the
        // file's image B header.
        notifyFromTarget(GattUuids.IMAGE_IDENTIFY, new byte[]{0, 0, 16, 0, 'A', 'A', 'A', 'A'});

        handler.startProgramming(20);
        // The identify write carries file bytes 4 to 15, the header without its first four bytes.
        assertArrayEquals(Arrays.copyOfRange(file, 4, 16), target.getLatestWrittenBytes());
        // 64 bytes at 16 per block give four requests. The target asks for block n as a
        // little-endian index and expects back that index followed by file bytes 16n to 16n+15.
        for (int block = 0; block < 4; block++) {
            notifyFromTarget(GattUuids.IMAGE_BLOCK, new byte[]{(byte) block, 0});
            byte[] sent = target.getLatestWrittenBytes();
            assertArrayEquals(new byte[]{(byte) block, 0}, Arrays.copyOf(sent, 2));
            assertArrayEquals(Arrays.copyOfRange(file, block * 16, block * 16 + 16), Arrays.copyOfRange(sent, 2, 18));
        }
        // Progress follows blocks 0 to 2 at offsets 16, 32 and 48; after block 3 the handler
        // reports finished 64 instead of a fourth progress.
        assertEquals(List.of("prepared", "progress 16/64", "progress 32/64", "progress 48/64", "finished 64"), events);
        assertEquals(OadState.finished, handler.getState());
    }

    @Test
    public void truncatedImageEndsInError() throws Exception {
        OadHandler handler = OadFactory.create(service, callback, OadType.cc2640_off_chip_oad);
        // The header claims 16 words, 64 bytes, but the file stops at 40, so prepare reports the
        // mismatch and the state is idle.
        handler.prepare(ADDRESS, image(16, 40), false);
        assertEquals(List.of("error " + OnChipOad.STATUS_HEADER_MISMATCH), events);
        assertEquals(OadState.idle, handler.getState());
    }

    @Test
    public void largeMtuResendOfAnEarlierBlockCarriesThatBlocksImageBytes() throws Exception {
        String path = image(16, 64);
        byte[] file = Files.readAllBytes(new File(path).toPath());
        OadHandler handler = OadFactory.create(service, callback, OadType.large_mtu_oad);
        handler.prepare(ADDRESS, path, false);
        // the setup timer enables notifications, then asks for the block size (control 01)
        for (int i = 0; i < 250 && !Arrays.equals(new byte[]{1}, target.getLatestWrittenBytes()); i++) Thread.sleep(20);
        notifyFromTarget(GattUuids.CONTROL_POINT, new byte[]{1, 20, 0}); // block size 20: 16 image bytes per block
        notifyFromTarget(GattUuids.IMAGE_IDENTIFY, new byte[]{0});
        // Opcode 0x12 requests a block; bytes 2 to 5 hold its index low byte first, here block 0.
        notifyFromTarget(GattUuids.CONTROL_POINT, new byte[]{0x12, 0, 0, 0, 0, 0});

        handler.startProgramming(0);
        // Asks again for block 3 after programming has started. The reply starts with the 4-byte
        // index 3, followed by 16 image bytes from offset 3 × 16 = 48.
        notifyFromTarget(GattUuids.CONTROL_POINT, new byte[]{0x12, 0, 3, 0, 0, 0});
        byte[] sent = target.getLatestWrittenBytes();
        assertArrayEquals(new byte[]{3, 0, 0, 0}, Arrays.copyOf(sent, 4));
        assertArrayEquals(Arrays.copyOfRange(file, 48, 64), Arrays.copyOfRange(sent, 4, 20));
    }

    @Test
    public void mcubootImageWithAProtectedTlvAreaIsAcceptedAndASwapImageIsNot() throws Exception {
        ByteBuffer image = ByteBuffer.allocate(0x80000).order(ByteOrder.LITTLE_ENDIAN);
        image.putInt(0x96f3b83d).putInt(0).putShort((short) 32).putShort((short) 16).putInt(0); // header 32, protect TLV 16, image 0
        image.put(32, (byte) 7).put(33, (byte) 0x69).putShort(34, (short) 4); // TLV info after the header
        File file = folder.newFile();
        // Only the 32-byte header and the 4 bytes of TLV info go to disk, so the image body is
        // empty.
        Files.write(file.toPath(), Arrays.copyOf(image.array(), 36));
        OadHandler handler = OadFactory.create(service, callback, OadType.cc23xx_oad);
        handler.prepare(ADDRESS, file.getPath(), false);
        // Accepted: the handler moves on to wait for the target's image info.
        assertEquals(OadState.waitingImgInfo, handler.getState());
        // Released before the next handler is created for the same target.
        handler.release();

        // the same image filling the 512 KB slot and ending in the swap trailer's magic
        image.position(0x80000 - 16);
        image.putInt(0xf395c277).putInt(0x7fefd260).putInt(0x0f505235).putInt(0x8079b62c);
        Files.write(file.toPath(), image.array());
        handler = OadFactory.create(service, callback, OadType.cc23xx_oad);
        handler.prepare(ADDRESS, file.getPath(), false);
        // The full slot ending in that magic is refused, and the handler stays idle.
        assertEquals(OadState.idle, handler.getState());
        handler.release();
    }
}
