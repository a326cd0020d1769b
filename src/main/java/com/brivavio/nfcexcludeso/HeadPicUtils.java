package com.brivavio.nfcexcludeso;

import wlt.WltCodec;

/** 身份证头像: 从读卡数据中取出 wlt 数据, 交给 WLT 解码库转为 bmp */
public class HeadPicUtils {

    /** 读卡数据(十六进制)中的 wlt 数据: 文字自第 19 字节起, 长度在第 15、16 字节; 头像紧随文字, 长度在第 17、18 字节 */
    public byte[] decodeImageByte(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        int textLength = ((data[15] & 0xff) << 8) + (data[16] & 0xff);
        int wltLength = ((data[17] & 0xff) << 8) + (data[18] & 0xff);
        byte[] wlt = new byte[wltLength];
        System.arraycopy(data, 19 + textLength, wlt, 0, wltLength);
        return wlt;
    }

    /** wlt 解码为 bmp, 成功时返回 1 */
    public int GetPicByBuff(byte[] wlt, byte[] bmp) {
        return WltCodec.decode(wlt, bmp);
    }
}
