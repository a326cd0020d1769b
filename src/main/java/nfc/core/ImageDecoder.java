/*
 * Runs one photo decode on its own thread. run connects to the photo service, writes the whole wlt
 * buffer, reads the reply to the end of the stream and decodes it as an image. Results are posted
 * to the main looper, so the callback methods run on the main thread rather than on this one.
 */
package nfc.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/** 网络解析头像: 把 wlt 数据发往头像解码服务, 将应答解为 Bitmap, 在主线程回调 */
public class ImageDecoder extends Thread {

    public interface DecodeCallback {
        void onSuccess(Bitmap bitmap);

        void onFailed(String msg);
    }

    private final byte[] wlt;
    private final String url;
    private final String port;
    private final DecodeCallback callback;
    /**
     * Bound to the main looper, so posts run on the UI thread whichever thread built the decoder.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageDecoder(byte[] wlt, String url, String port, DecodeCallback callback) {
        this.wlt = wlt;
        this.url = url;
        this.port = port;
        this.callback = callback;
    }

    @Override
    public void run() {
        Socket socket = CardCrypto.connect(url, port);
        if (CardCrypto.isUnavailable(socket)) {
            failed("头像解码服务连接失败 " + url + ":" + port);
            return;
        }
        // try-with-resources closes the socket on every exit from the block.
        try (Socket s = socket) {
            s.getOutputStream().write(wlt);
            // Half-closing the output tells the service the request is complete while the socket
            // stays open for the reply. The read loop below then ends only when the service closes
            // its side or the read times out.
            s.shutdownOutput();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            InputStream in = s.getInputStream();
            while ((len = in.read(buffer)) != -1) {
                bo.write(buffer, 0, len);
            }
            byte[] reply = bo.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(reply, 0, reply.length);
            if (bitmap == null) {
                failed("头像解码失败");
            } else {
                handler.post(() -> callback.onSuccess(bitmap));
            }
        } catch (IOException e) {
            failed(e.toString());
        }
    }

    private void failed(String msg) {
        handler.post(() -> callback.onFailed(msg));
    }
}
