/*
 * Holds an unchangeable record of a finished task: its package, app name and coin reward, as
 * created by Task.finish and listed by the finished tab.
 */
package com.elvenor.advlib.__remote__.ui.incite;

/**
 * A finished task, as the finished tasks' tab lists it.
 */
public class MyTask {
    private final String app_package;
    private final String app_name;
    private final int coin;

    public MyTask(String app_package, String app_name, int coin) {
        this.app_package = app_package;
        this.app_name = app_name;
        this.coin = coin;
    }

    public String getApp_package() {
        return app_package;
    }

    public String getApp_name() {
        return app_name;
    }

    public int getCoin() {
        return coin;
    }
}
