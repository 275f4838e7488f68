/*
 * Reads the module's AT replies as text. extractResponse returns the one payload line between
 * "AT+OK\r\n" and a closing "\r\n", or null otherwise, and isOkResponse accepts only a bare
 * "AT+OK\r\n".
 */
package app.control;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ATCmdUtil {
    private static final Pattern respPattern = Pattern.compile("^AT\\+OK\\r\\n(.+)\\r\\n$");
    private static final Pattern okPattern = Pattern.compile("^AT\\+OK\\r\\n$");
    public static String extractResponse(byte[] value) {
        String text = new String(value);
        Matcher matcher = respPattern.matcher(text);
        // For example "AT+OK\r\nABC\r\n" yields "ABC".
        if (matcher.find()) {
            Log.e("ATCmdUtil", "正则匹配通过 " + matcher.group(1));
            return matcher.group(1);
        }
        return null;
    }

    public static boolean isOkResponse(byte[] value) {
        String text = new String(value);
        Matcher matcher = okPattern.matcher(text);
        return matcher.matches();
    }
}
