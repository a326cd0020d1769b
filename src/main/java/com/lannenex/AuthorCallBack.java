/*
 * Reports an authorization's outcome, with one method for success and one for failure.
 */
package com.lannenex;

/** 授权结果回调, 在主线程调用 */
public interface AuthorCallBack {
    void authorSuccess(String msg);

    void authorFailed(String msg);
}
