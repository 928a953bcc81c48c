package app.net;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Text helpers shared by the sync, call and list code.
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static int parseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    public static long toLong(String text, long defaultValue) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    public static boolean isAscii(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0x7f) {
                return false;
            }
        }
        return true;
    }

    /**
     * "user@host", with or without a sip: scheme.
     */
    public static boolean isSipAddress(String text) {
        return !isEmpty(text) && text.matches("(?i)(sips?:)?[^@\\s]+@[^@\\s]+");
    }

    /**
     * An extension number: digits only.
     */
    public static boolean isValidExtension(String text) {
        return !isEmpty(text) && TextUtils.isDigitsOnly(text);
    }

    /**
     * Null and empty count as the same text.
     */
    public static boolean isSameText(String a, String b, boolean ignoreCase) {
        if (isEmpty(a) || isEmpty(b)) {
            return isEmpty(a) && isEmpty(b);
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    /**
     * Up to two initials of a name, for avatar placeholders: "Ann Lee" gives "AL".
     */
    public static String getAvatarText(String name) {
        if (isEmpty(name) || name.trim().isEmpty()) {
            return "";
        }
        String[] words = name.trim().split("\\s+");
        StringBuilder text = new StringBuilder();
        text.appendCodePoint(words[0].codePointAt(0));
        if (words.length > 1) {
            text.appendCodePoint(words[words.length - 1].codePointAt(0));
        }
        return text.toString().toUpperCase();
    }

    /**
     * Creates the file and its directories; when the name is taken, "name(1).ext", "name(2).ext"...
     */
    public static File createFile(File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; !file.createNewFile(); i++) {
            file = new File(dir, base + "(" + i + ")" + ext);
        }
        return file;
    }

    /**
     * Reads the stream to its end; what was read before an error is returned.
     */
    public static String streamToString(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        try {
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
        }
        return out.toString();
    }
}
