/*
 * Static helpers shared across the SDK. They convert loosely typed values to primitives, encrypt
 * strings with AES keyed from a passphrase, pack values into a Bundle, scan Wi-Fi and build colors
 * from floats. The converters never throw on a wrong or missing type and return the caller's
 * default instead.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * SDK共通のユーティリティ
 */
class AIUtils {

    /**
     * Erasure means no check happens here. A wrong type only fails later, with ClassCastException,
     * where the result is used as its target type.
     */
    @SuppressWarnings("unchecked")
    static <T> T uncheckedCast(Object object) {
        return (T) object;
    }

    /**
     * Numbers are truncated toward zero by intValue, so 3.9 gives 3. Strings must be plain decimal
     * integers: "12" gives 12, while "12.5", "abc" or null give def.
     */
    static int objectToInt(Object object, int def) {
        if (object instanceof Number) {
            return ((Number) object).intValue();
        }
        if (object instanceof String) {
            try {
                return Integer.parseInt((String) object);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * Same rules as objectToInt but in long range. For example "9000000000" parses, although it
     * would give def in objectToInt.
     */
    static long objectToLong(Object object, long def) {
        if (object instanceof Number) {
            return ((Number) object).longValue();
        }
        if (object instanceof String) {
            try {
                return Long.parseLong((String) object);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * Any non-null value becomes its toString text, so Integer 5 gives "5". Only null yields def.
     */
    static String objectToString(Object object, String def) {
        return (object != null) ? object.toString() : def;
    }

    /**
     * Numbers count as true when their int value is non-zero; 0.5 truncates to 0 and gives false.
     * Strings such as "true" are not parsed and give def.
     */
    static boolean objectToBoolean(Object object, boolean def) {
        if (object instanceof Boolean) {
            return (Boolean) object;
        }
        if (object instanceof Number) {
            return ((Number) object).intValue() != 0;
        }
        return def;
    }

    /**
     * Only a HashMap or a subclass passes; other Map types give def. Keys and values are not
     * checked, so a later read can still fail with ClassCastException.
     */
    static HashMap<String, Object> objectToHashMap(Object object, HashMap<String, Object> def) {
        return (object instanceof HashMap) ? AIUtils.<HashMap<String, Object>>uncheckedCast(object) : def;
    }

    /**
     * 現在のUNIX時間（秒）
     */
    static long getUnixTime() {
        // Integer division drops the millisecond remainder, so 1999 ms reads as 1 s.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * 0-255 の値を2桁の16進数（小文字）にします。
     */
    static String int2twoDigitHex(int value) {
        // 5 gives "05" and 255 gives "ff". Values above 255 are not clamped, so 256 gives "100".
        return String.format("%02x", value);
    }

    static boolean isEmpty(String string) {
        return (string == null) || string.isEmpty();
    }

    /**
     * AES で暗号化し Base64 にします（同じ入力からは同じ結果）。
     */
    static String encryptString(String plain, String key) {
        // Each call rebuilds the key from the passphrase. PKCS5 padding rounds up to whole 16-byte
        // blocks, so 5 bytes of text give 16 bytes before Base64. Base64.DEFAULT wraps lines and
        // adds a trailing newline.
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        } catch (GeneralSecurityException e) {
            // Checked crypto failures become an unchecked exception here, unlike decryptString,
            // which answers "" instead.
            throw new IllegalStateException(e);
        }
    }

    /**
     * encryptString の逆。空文字や復号できない値は "" を返します。
     */
    static String decryptString(String cipherText, String key) {
        // Null or empty input returns "" before any cipher work.
        if (isEmpty(cipherText)) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
            return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            AIDefines.logW("AIUtils#decryptString: " + e);
            return "";
        }
    }

    /**
     * SHA-256 gives 32 bytes, and the first 16 become a 128-bit AES key. Encrypting and decrypting
     * match only when both receive the same passphrase string.
     */
    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /**
     * 値の型に合わせて Bundle に入れます（null は入れない）。
     */
    static void putToBundle(Bundle bundle, String key, Object value) {
        // Only these five boxed types are stored. Null and any other type, such as Float or a map,
        // are skipped silently, leaving the key absent from the bundle.
        if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Double) {
            bundle.putDouble(key, (Double) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        }
    }

    /**
     * Wi-Fiをスキャンして結果を返します。Wi-Fiが無効な時は null。
     */
    static List<ScanResult> scanWifi(Context context) {
        // Taking the service from the application context avoids tying the WifiManager to a
        // shorter-lived Activity context.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            return null;
        }
        // startScan only requests a scan. getScanResults returns the system's latest stored
        // results, which can predate this request.
        wifiManager.startScan();
        return wifiManager.getScanResults();
    }

    /**
     * 0.0-1.0 の RGBA から色を作ります。
     */
    static int colorByRgba(float r, float g, float b, float a) {
        // Each channel is scaled to 0-255 and rounded, so 0.5 gives 128 (127.5 rounds up) and 1.0
        // gives 255. Inputs outside 0-1 are not clamped.
        return Color.argb(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }

}
