/*
 * Holds one card read's result for the caller: the constructor stores the nine text fields as
 * given and turns the photo into Base64 text only when a Bitmap is passed. With a null Bitmap,
 * personHead keeps its default null.
 */
package com.brivavio.nfcexcludeso;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/** 返回给调用方的读卡结果(转为 JSON); 头像为 PNG 的 Base64 文本, 没有头像时为 null */
public class MessageEvent {
    private final String exper;
    private final String sex;
    private final String brithday;
    private final String name;
    private final String nation;
    private final String issue;
    private final String id;
    private final String address;
    private final String exper2;
    private String personHead;

    public MessageEvent(String exper, String sex, String brithday, String name, String nation, String issue,
                        String id, String address, String exper2, Bitmap personHead) {
        this.exper = exper;
        this.sex = sex;
        this.brithday = brithday;
        this.name = name;
        this.nation = nation;
        this.issue = issue;
        this.id = id;
        this.address = address;
        this.exper2 = exper2;
        if (personHead != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the platform ignores the quality value of 100 here.
            personHead.compress(Bitmap.CompressFormat.PNG, 100, out);
            // NO_WRAP keeps the whole Base64 text on one line, with no line breaks inside it.
            this.personHead = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
    }
}
