/*
 * Gathers device identifiers and turns data into text. toHexString gives uppercase hex, and sign
 * encrypts bytes with an RSA public key and returns Base64. The getters read ANDROID_ID, the
 * serial number, the build ID and the IMEI. The serial getter falls back to "" when access is
 * denied, and the IMEI getter falls back to "" when a SecurityException is thrown.
 */
package nfc.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/** 设备标识与授权签名 */
public class DeviceInfo {

    /** 字节数组转十六进制字符串(大写), null 返回 null */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02X prints a negative byte by its low eight bits, so -1 becomes FF and 0x9a becomes
            // 9A, as the tests expect.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** 用 RSA 公钥(X.509, Base64)加密数据, 结果为 Base64 */
    public static String sign(byte[] data, String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // PKCS1 padding takes 11 bytes, so data may be at most the key's modulus size minus 11,
        // for example 117 bytes for a 1024-bit key. Longer input makes doFinal throw
        // IllegalBlockSizeException.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }

    /** 设备唯一标识(ANDROID_ID) */
    public static String getUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** 设备 SN 号, 读不到时为 "" */
    public static String getSerialNumber() {
        try {
            // From O on, Build.getSerial needs the phone-state permission and throws
            // SecurityException without it; the catch below handles that.
            String serial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
            // Build.UNKNOWN is what the platform reports when no serial is available; both it and
            // null become "".
            return serial == null || Build.UNKNOWN.equals(serial) ? "" : serial;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** 设备编号的后缀: 系统版本号 */
    public static String getDeviceIdSuffix() {
        return Build.ID == null ? "" : Build.ID;
    }

    /** 设备 IMEI 号, 无权限时为 "" */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // From O on, getImei replaces getDeviceId; both throw SecurityException when the
            // permission is missing.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
        } catch (SecurityException e) {
            return "";
        }
    }
}
