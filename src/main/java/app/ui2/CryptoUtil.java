/*
 * Wraps Android Base64 in NO_WRAP mode, so output has no line breaks, behind a lazily built
 * singleton, and offers a static MD5 returning lowercase hex.
 */
package app.ui2;

import java.security.MessageDigest;

/**
 * Base64 编解码与 MD5 工具。
 */
public class CryptoUtil {
    private CryptoUtil() {}

    /**
     * 单例
     */
    public static CryptoUtil getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Loaded on the first getInstance call, so the instance is created then and only once.
     */
    private static abstract class InstanceHolder {
        static final CryptoUtil INSTANCE = new CryptoUtil();
    }

    public byte[] base64Decode(String src) {
        return android.util.Base64.decode(src, android.util.Base64.NO_WRAP);
    }

    public String base64Encode(byte[] src) {
        return android.util.Base64.encodeToString(src, android.util.Base64.NO_WRAP);
    }

    public  static  String md5Hex(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md5.digest(text.getBytes());
            StringBuilder builder = new StringBuilder();
            for (byte b : messageDigest) {
                String s = Integer.toHexString((b & 0xFF));
                // toHexString drops leading zeros, e.g. 0x0A gives "a", so a 0 is prepended to
                // keep 32 hex characters.
                if (s.length() < 2) {
                    builder.append(0);
                }
                builder.append(s);
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
