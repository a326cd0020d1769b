package com.lannenex;

/** 读卡回调, 在主线程调用 */
public interface ReadCallBack {
    /** 读卡进度 */
    void processBack(String proMsg);

    void errorBack(String errorMsg);

    /** 文字信息, 解析失败时为 null */
    void successRead(UserInfo userInfo);

    /** 读卡数据(十六进制), 头像数据在其中 */
    void headMsg(String msg);
}
