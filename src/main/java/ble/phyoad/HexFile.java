/*
 * Parses an Intel HEX style text file, read from assets or a file path, into partitions of raw
 * bytes and hands them out as packets for the PHY OTA transfer. Each data run between extended
 * address records becomes a Partition with its run address, byte size, CRC-16 and a computed flash
 * address. Partitions are walked in order: nextPartition moves the cursor and yields the partition
 * whose 16-byte header is sent, then nextBlock hands out that partition's packets until a block
 * ends. The ack constants are the two-byte device responses that the caller matches to decide
 * which of these to call next.
 */
package ble.phyoad;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import app.util.HexUtil;

/**
 * 非连续数据文件分块操作类
 */
class HexFile {
    /**
     * Two-byte device responses. PhyOadProxy answers 0x81 with the first partition header and 0x84
     * with data. It treats 0x87 as a finished block, 0x85 as a finished partition and 0x83 as the
     * whole file done.
     */
    static final byte[] ackStart = {0, (byte) 0x81};
    static final byte[] ackFinish = {0, (byte) 0x83};
    static final byte[] ackHeader = {0, (byte) 0x84};
    static final byte[] ackNextPartition = {0, (byte) 0x85};
    static final byte[] ackNextBlock = {0, (byte) 0x87};

    /**
     * Kept in file order, so the list index is also the partition index written into each header.
     */
    private final List<Partition> partitions = new ArrayList<>();
    /**
     * partitionPos is the cursor moved by nextPartition and starts at -1, so nextPartition must
     * run once before nextBlock. totalSize is the byte sum of all partitions and is filled in
     * after parsing.
     */
    private int partitionPos = -1, totalSize;

    /** 解析hex/hexe文件 */
    private HexFile(Context mContext, String filePath, boolean assets) throws IOException {
        parseFile(mContext, filePath, assets);
    }

    /**
     * baseAddress is the previous partition's flash address, and the result adds the previous size
     * rounded down to a multiple of 4, plus 16. Example: a previous size of 1002 gives 1002 + 16 -
     * 2 = 1016 past baseAddress. Index 0 gets baseAddress itself.
     */
    private int computeFlashAddr(int index, int baseAddress) {
        int flashAddr = baseAddress;
        if (index > 0) {
            Partition pre = partitions.get(index - 1);
            flashAddr += pre.size + 16 - pre.size % 4;
        }
        return flashAddr;
    }

    /**
     * Returns null when context is null or when reading or parsing throws; in that case the stack
     * trace is printed and not rethrown. A name ending in neither .hex nor .hexe throws
     * InvalidParameterException instead.
     */
    static HexFile open(Context context, String filePath, boolean assets) {
        if (context != null) {
            if (!filePath.endsWith(".hexe") && !filePath.endsWith(".hex")) {
                throw new InvalidParameterException("PHY OAD file must be .hex or .hexe.");
            } else {
                try {
                    return new HexFile(context, filePath, assets);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Lines are read by fixed columns: byte count at 1–3, address at 3–7, type at 7–9, data from
     * 9. addr joins the four upper-address digits of an 04 record with the low address of the
     * run's first data record, so 04 value 0001 followed by data at 2000 gives addr 00012000.
     * Records of any other type are ignored.
     */
    private void parseFile(Context context, String path, boolean isAssets) throws IOException {
        int count, baseAddress = 0;
        String addr = "";
        StringBuffer data = new StringBuffer();
        boolean addrOk = false;
        InputStream is = isAssets ? context.getAssets().open(path) : new FileInputStream(new File(path));
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        try {
        parse:
        while ((line = br.readLine()) != null) {
            line = line.trim();
            // record type: 00 data, 04 new address segment, 01/05 end of data
            switch (Integer.valueOf(line.substring(7, 9), 16)) {
                case 0:
                    count = Integer.valueOf(line.substring(1, 3), 16);
                    // Only the first data record after a segment start supplies its address; each
                    // 04 record clears addrOk again.
                    if (!addrOk) {
                        addr += line.substring(3, 7);
                        addrOk = true;
                    }
                    // count is in bytes, so the data field spans count * 2 hex digits; anything
                    // after it on the line is dropped.
                    data.append(line.substring(9, count * 2 + 9));
                    break;
                case 1:
                case 5:
                {
                    // Closes the current run even if no data was collected since the previous 04,
                    // then leaves the loop through the labelled break.
                    int index = partitions.size();
                    int flash_addr = computeFlashAddr(index, baseAddress);
                    log("extractData() - 222 partitionIndex=" + index + ", flash_addr=" + flash_addr);
                    Partition part = new Partition(index, flash_addr, addr, data.toString());
                    partitions.add(part);
                }
                    break parse;
                case 4:
                {
                    // A leading 04 record with no data before it creates no partition and leaves
                    // baseAddress at 0.
                    if (data.length() > 0) {
                        int index = partitions.size();
                        // baseAddress moves to this partition's flash address, so the next
                        // partition is placed after it.
                        baseAddress = computeFlashAddr(index, baseAddress);
                        log("extractData() - 111 partitionIndex=" + index + ", flash_addr=" + baseAddress);

                        Partition part = new Partition(index, baseAddress, addr, data.toString());
                        partitions.add(part);
                    }
                    addr = line.substring(9, 9 + 4);
                    data = new StringBuffer();
                    addrOk = false;
                    break;
                }
            }

        }
        } finally {
            br.close();
        }
        // totalSize counts bytes across all partitions and is the denominator PhyOadProxy uses for
        // progress.
        for (Partition p : partitions) {
            totalSize += p.size;
        }
    }

    private void log(String msg) {
        Log.i("HEXEFile", msg);
    }

    /**
     * Returns the next packet of the current partition, or null at the end of a block, after its
     * last block, or once no partition remains.
     */
    byte[] nextBlock() {
        if (partitionPos < partitions.size()) {
            return partitions.get(partitionPos).takeBlock();
        }
        Log.e("HEXEFile", "next() 111 - return null");
        return null;
    }

    /**
     * Returns null once past the last partition. A partition's block cursor is never reset here,
     * so each partition is walked from block 0 exactly once.
     */
    Partition nextPartition() {
        partitionPos++;
        log("nextPartition() - mPartitionPos=" + partitionPos);
        if (partitionPos < partitions.size()) {
            return partitions.get(partitionPos);
        }
        return null;
    }

    int getPartitionCount() {
        return partitions.size();
    }

    int getTotalSize() {
        return totalSize;
    }

    /**
     * One contiguous data run, kept as packets grouped into blocks together with the values its
     * header carries.
     */
    class Partition {
        /**
         * Each block is a list of up to 16 packets, and the device acknowledges once per block.
         */
        final List<List<byte[]>> blocks = new ArrayList<>();
        final String addr;
        final int index, size, checksum, flashAddr;

        /**
         * Send cursor: blockIndex selects the block and blockOffset the next packet within it.
         */
        int blockIndex, blockOffset;

        Partition(int index, int flash_addr, String addr, String data) {
            byte[] buffer = HexUtil.hexToBytes(data);

            this.index = index;
            this.addr = addr;
            // data holds two hex digits per byte, so size is in bytes.
            this.size = data.length() / 2;
            this.flashAddr = flash_addr;
            this.checksum = crc16(0, buffer);

            splitBlocks(buffer);

            log(toString());
        }

        private void splitBlocks(byte[] buffer) {
            // Groups the packets from HexUtil.chunk 16 to a block, closing a block when it fills
            // or at the last packet. Example: 35 packets give blocks of 16, 16 and 3; zero packets
            // give no blocks.
            List<byte[]> chunks = HexUtil.chunk(buffer, 20);
            List<byte[]> block = null;
            for (int i = 0; i < chunks.size(); i++) {
                if (i % 16 == 0) {
                    block = new ArrayList<>();
                }
                block.add(chunks.get(i));
                if ((i + 1) % 16 == 0 || i == chunks.size() - 1) {
                    blocks.add(block);
                }
            }
        }

        /** 16位CRC校验码生成 */
        int crc16(int oldCrc, byte[] lpData) {
            // Reflected CRC-16 with polynomial 0xA001, continuing from oldCrc and called with 0
            // here. Every step shifts right, so a start value below 0x10000 keeps the result
            // within 16 bits.
            byte[] data = new byte[lpData.length];

            for (int i = 0; i < lpData.length; i++) {
                data[i] = lpData[i];
            }

            int Len = data.length;

            for ( int i = 0; i < Len; i++) {
                int datai = data[i];
                // Maps the signed byte to 0..255, for example -1 becomes 255, so the XOR only
                // touches the low 8 bits.
                if (data[i] < 0) {
                    datai = data[i] + 256;
                }
                oldCrc ^= datai;

                for (int j = 8; j != 0; j--) {
                    if ((oldCrc & 0x0001) != 0) {
                        oldCrc = (oldCrc >> 1) ^ 0xA001;
                    } else {
                        oldCrc = oldCrc >> 1;
                    }
                }
            }
            return oldCrc;
        }

        /**
         * Builds a 16-byte little-endian header: byte 0 is fixed at 2 and byte 1 is the partition
         * index. Bytes 2–5 hold the flash address, 6 onward the run address from addressToBytes,
         * 10–13 the size and 14–15 the CRC. Example: flashAddr 1016 (0x3F8) gives bytes 2–5 as F8
         * 03 00 00.
         */
        byte[] buildHeader() {
            byte[] data = new byte[16];
            data[0] = 2;
            data[1] = (byte) index;
            data[2] = (byte) (flashAddr & 0xFF);
            data[3] = (byte) ((flashAddr >> 8) & 0xFF);
            data[4] = (byte) ((flashAddr >> 16) & 0xFF);
            data[5] = (byte) ((flashAddr >> 24) & 0xFF);
            byte[] addr = HexUtil.addressToBytes(this.addr);
            System.arraycopy(addr, 0, data, 6, addr.length);
            data[10] = (byte) (size & 0xFF);
            data[11] = (byte) ((size >> 8) & 0xFF);
            data[12] = (byte) ((size >> 16) & 0xFF);
            data[13] = (byte) ((size >> 24) & 0xFF);
            data[14] = (byte) (checksum & 0xFF);
            data[15] = (byte) ((checksum >> 8) & 0xFF);
            return data;
        }

        /**
         * When the current block is used up it returns null once and logs which ack the device
         * should send: 87 for more blocks, 85 for more partitions, 83 when done. It then steps to
         * the next block, so the call after that ack yields the next block's first packet. Past
         * the last block it keeps returning null.
         */
        byte[] takeBlock() {
            if (blockIndex < blocks.size()) {
                List<byte[]> block = blocks.get(blockIndex);
                if (blockOffset < block.size()) {
                    return block.get(blockOffset++);
                }

                if (blockIndex < blocks.size() - 1) {
                    log("next() - PHY OTA Parition-" + partitionPos + " block-" + blockIndex + " 发送完毕，等待设备回复OTA response: 00 87");
                } else if (partitionPos < partitions.size() - 1) {
                    log("next() - PHY OTA Parition-" + partitionPos + " 发送完毕，等待设备回复OTA response: 00 85");
                } else {
                    log("next() - PHY OTA文件发送完毕，等待设备回复OTA response: 00 83");
                }
                blockIndex++;
                blockOffset = 0;
            } else {
                Log.e("HEXEFile", "next() 222 - return null");
            }
            return null;
        }

        @Override
        public String toString() {
            return "Partition ["
                    + "index=" + index
                    + ", addr=0x" + addr
                    + ", flash_addr=0x" + String.format("%08X", flashAddr)
                    + ", size=0x" + String.format("%08X", size)
                    + ", checksum=0x" + String.format("%08X", checksum)
                    + "]";
        }
    }
}
