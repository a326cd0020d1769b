/*
 * Sets up SpUtil as the process starts, before any activity can call SpUtil.getInstance().
 */
package com.brivavio.nfcexcludeso;

import android.app.Application;

/** 启动时把应用的 context 交给 SpUtil */
public class NfcApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SpUtil.init(this);
    }
}
