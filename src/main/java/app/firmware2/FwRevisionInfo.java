/*
 * Holds a firmware release parsed from a JSON reply, plus static helpers keyed on a device
 * revision string. parse fills the version fields only when "status" is 0, and leaves the OAD
 * type, checksum, saved path and reboot flag for callers to set. The helpers map known revisions
 * to an OAD type, a support flag and a possibly changed device address, and read the two numbers
 * after '#'.
 */
package app.firmware2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.update.FileLogger;

import org.json.JSONObject;

import app.util.HexUtil;
import ble.oad.OadType;

public class FwRevisionInfo {

	public int versionCode;
	public String versionName;
	public String downloadUrl;
	public String content;
	public String savedPath;
	public String rawJson;

	public OadType oadType;

	public boolean needRebootToOad;

	public String checksum;

	private FwRevisionInfo() {
	}

	/**
	 * Writes each byte as two upper-case hex digits with ':' between them and no trailing colon,
	 * e.g. {0x0A, 0xD0} gives "0A:D0".
	 */
	private static String toMacString(byte[] mac) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			if (i == mac.length - 1) {
				builder.append(String.format("%02X", mac[i]));
			} else {
				builder.append(String.format("%02X:", mac[i]));
			}
		}
		return builder.toString();
	}

	// Lists the addresses whose fourth byte differs by -2..+2 from the given one
	public static List<String> listCandidateAddresses(String oldAddress) {
		StringBuilder builder = new StringBuilder();
		builder.append('[');
		List<String> candidates = new ArrayList<String>();
		// Colons are stripped so the hex helper sees plain digits, and the address needs at least
		// four bytes for index 3.
		byte[] mac = HexUtil.hexToBytes(oldAddress.replaceAll(":", ""));
		for (int i = -2; i <= 2; i++) {
			byte[] dest = Arrays.copyOfRange(mac, 0, mac.length);
			// The cast wraps without carry: 01 with -2 gives FF, and FF with +2 gives 01.
			dest[3] = (byte) (mac[3] + i);
			String destString = toMacString(dest);
			candidates.add(destString);
			builder.append(destString);
			if (i < 2) {
				builder.append(", ");
			}
		}
		builder.append(']');
		FileLogger.logInfo("FwRevisionInfo", "可能的地址 " + builder.toString());
		return candidates;
	}

	/**
	 * The first group of revisions gets one fixed address and the 41 revision gets another.
	 * Unknown revisions return the input unchanged, and a null revision throws, as any switch on a
	 * null String does.
	 */
	public static String adjustAddress(String oldAddress, String revision) {
		switch (revision) {

		case "TC,R2#6,4,20,S":
		case "TC,R2#4,1,248,S":
		case "TC,R2#4,4,20,S":
		case "TC,R2#6,1,248,S":
			return "0A:D0:AD:0A:D0:AD";

		case "TC,6202#7,1,20,S":
			// last byte of the address plus one
			byte[] mac = HexUtil.hexToBytes(oldAddress.replaceAll(":", ""));
			// The byte is masked to 0..255 before the increment, so FF becomes 00 with no carry
			// into byte 4, e.g. ...:12:FF becomes ...:12:00.
			int value = mac[5] & 0xff;
			value += 1;
			mac[5] = (byte) value;
			return String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);

		case "TC,41#6,1,20,S":
			return "09:D0:AD:0A:D0:AD";
		default:
			break;
		}
		return oldAddress;
	}

	/**
	 * Any revision not listed gives null, so callers must check the result before using it.
	 */
	public static OadType getOadType(String revision) {
		switch (revision) {

		case "Beacon1,R1#5,1,248,S":
		case "Beacon,R2#4,1,248,S":
		case "Beacon,R2#6,1,248,S":
		case "TC,R2#6,4,20,S":
		case "TC,R2#4,1,248,S":
		case "TC,R2#4,4,20,S":
		case "TC,R2#6,1,248,S":
			return OadType.cc2640_r2_oad;

		case "TC,6202#7,1,20,S":
			return OadType.phy6202_oad;

		case "TC,41#6,1,20,S":
			return OadType.cc2541_large_img_oad;
		case "CC2541_BEACON":
			return OadType.cc2541_large_img_oad;
		default:
			break;
		}
		return null;
	}

	/**
	 * "Beacon1,R1#5,1,248,S" has an OAD type above but is not listed here, so this returns false
	 * for it.
	 */
	public static boolean isSupportedType(String revision) {
		switch (revision) {
		case "Beacon,R2#4,1,248,S":
		case "TC,6202#7,1,20,S":
		case "Beacon,R2#6,1,248,S":
		case "TC,R2#6,4,20,S":
		case "TC,R2#4,1,248,S":
		case "TC,R2#4,4,20,S":
		case "TC,R2#6,1,248,S":
			return true;

		case "CC2541_BEACON":
		case "TC,41#6,1,20,S":
			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * A nonzero status logs "message" and returns null, and any JSON error is printed and also
	 * yields null.
	 */
	public static FwRevisionInfo parse(String result) {
		try {
			JSONObject json = new JSONObject(result);

			int status = json.getInt("status");
			if (status == 0) {

				JSONObject data = json.getJSONObject("data");

				FwRevisionInfo revisionResult = new FwRevisionInfo();
				revisionResult.rawJson = result;

				revisionResult.versionCode = data.getInt("version_code");
				revisionResult.versionName = data.getString("version_name");
				revisionResult.downloadUrl = data.getString("download_url");
				revisionResult.content = data.getString("content");

				return revisionResult;
			} else {
				String message = json.getString("message");
				FileLogger.logError("FwRevisionInfo", message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// Second number after '#' in the revision
	public static int parseRevisionMinor(String revision) {
		try {
			// For "TC,R2#6,4,20,S" the text after '#' is "6,4,20,S", so split[1] is 4. Without a
			// '#', the whole string is split, and a missing or non-numeric field falls back to 1.
			String revisionOfDevice = revision.substring(revision.indexOf('#') + 1);
			String[] split = revisionOfDevice.split(",");
			return Integer.valueOf(split[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1;
	}

	// First number after '#' in the revision
	public static int parseRevisionMajor(String revision) {
		try {
			// Uses the same split as the minor parser, so "TC,6202#7,1,20,S" gives 7, and any
			// failure falls back to 6.
			String revisionOfDevice = revision.substring(revision.indexOf('#') + 1);
			String[] split = revisionOfDevice.split(",");
			return Integer.valueOf(split[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 6;
	}

	@Override
	public String toString() {
		String crCharacter = "\n";
		return "FwRevisionInfo [" + crCharacter + "checksum=" + checksum + crCharacter + "oadType=" + oadType
				+ crCharacter + "isNeedRebootToOAD=" + needRebootToOad + crCharacter + "versionName=" + versionName
				+ crCharacter + "downloadUrl=" + downloadUrl + crCharacter + "content=" + content + crCharacter
				+ "savedPath=" + savedPath + "]";
	}

}
