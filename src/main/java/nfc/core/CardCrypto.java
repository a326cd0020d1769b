/*
 * Prepares card data and reaches services. encrypt turns a hex string into AES ciphertext keyed
 * from appKey, and pack joins a header and a body into one array. connect opens a socket that
 * callers must test with isUnavailable before use, as ImageDecoder does.
 */
package nfc.core;

import android.util.Log;

import com.lannenex.Constants;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** 读卡数据的加密、打包, 及与读卡服务的连接 */
public class CardCrypto {
    /**
     * Milliseconds, used both for the connect attempt and afterwards as the read timeout.
     */
    private static final int TIMEOUT = 10000;

    /** 用 appKey 加密十六进制字符串: AES, 密钥为 appKey 的 MD5 摘要 */
    public static byte[] encrypt(String key, String hex) throws GeneralSecurityException {
        // MD5 yields 16 bytes, so the key is AES-128 whatever the appKey's length.
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        // The ASCII characters of the hex text are encrypted, not the bytes it spells. PKCS5
        // padding rounds up to whole 16-byte blocks, so 16 hex characters give 32 bytes of output.
        return cipher.doFinal(hex.getBytes(StandardCharsets.US_ASCII));
    }

    /** 打包: 包头在前, 包体在后 */
    public static byte[] pack(byte[] head, byte[] body) {
        byte[] packet = new byte[head.length + body.length];
        System.arraycopy(head, 0, packet, 0, head.length);
        System.arraycopy(body, 0, packet, head.length, body.length);
        return packet;
    }

    /** 连接服务; 连不上时返回未连接的 socket, 由 isUnavailable 判断 */
    public static Socket connect(String url, String port) {
        Socket socket = new Socket();
        try {
            // A non-numeric port throws NumberFormatException, which is caught below just like a
            // refused connection.
            socket.connect(new InetSocketAddress(url, Integer.parseInt(port)), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
        } catch (Exception e) {
            Log.e(Constants.TAG, "连接失败 " + url + ":" + port + " " + e);
        }
        return socket;
    }

    public static boolean isUnavailable(Socket socket) {
        return socket == null || !socket.isConnected() || socket.isClosed();
    }
}
