/*
 * Application class that runs the base start-up and then calls LogUtil.setLoggable(false).
 */
package com.selririx.lighting_app;

import util.LogUtil;

import base.ApplicationBase;

public final class APP extends ApplicationBase {

    /**
     * 日志
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.setLoggable(false);
    }
}
