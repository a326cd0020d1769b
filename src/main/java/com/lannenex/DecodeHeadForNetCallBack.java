/*
 * Receives the head photo decoded over the network, or the reason it failed.
 */
package com.lannenex;

import android.graphics.Bitmap;

/** 网络解析头像的回调, 在主线程调用 */
public interface DecodeHeadForNetCallBack {
    void decodeSuccess(Bitmap bitmap);

    void decodeFailed(String msg);
}
