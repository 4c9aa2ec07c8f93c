/*
 * Holds one incite task read from a server JSON object whose keys match the field names. Missing
 * numbers read as 0 and missing strings as empty, while the imp, clk and activation_url lists stay
 * null when absent. Only the task state and the show flag change after construction; finish copies
 * package, name and coin into a MyTask.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An incite task of the task server; its JSON keys are the field names.
 */
public class Task {
    private int idea_id;
    private String app_name;
    private String app_package;
    private String app_logo;
    private String long_desc;
    private String url;
    private int coin;
    private int left;
    private int task_state;
    private List<String> imp;
    private List<String> clk;
    private List<ActivationUrl> activation_url;
    /**
     * Not read from JSON; it changes only through setShow.
     */
    private boolean show;

    public Task(JSONObject json) throws JSONException {
        idea_id = json.optInt("idea_id");
        app_name = json.optString("app_name");
        app_package = json.optString("app_package");
        app_logo = json.optString("app_logo");
        long_desc = json.optString("long_desc");
        url = json.optString("url");
        coin = json.optInt("coin");
        left = json.optInt("left");
        task_state = json.optInt("task_state");
        imp = strings(json.optJSONArray("imp"));
        clk = strings(json.optJSONArray("clk"));
        // Each entry of activation_url is an object whose imp_url array becomes one ActivationUrl.
        JSONArray activations = json.optJSONArray("activation_url");
        if (activations != null) {
            activation_url = new ArrayList<>();
            for (int i = 0; i < activations.length(); i++) {
                // getJSONObject throws if an entry is not an object, which fails construction of
                // the whole Task.
                activation_url.add(new ActivationUrl(strings(activations.getJSONObject(i).optJSONArray("imp_url"))));
            }
        }
    }

    /**
     * Keeps null for an absent array, so callers can tell absent from empty.
     */
    private static List<String> strings(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /** The record of this task once done, for the finished tasks' tab. */
    public MyTask finish() {
        // Copies only package, name and coin; the state is not changed here.
        return new MyTask(app_package, app_name, coin);
    }

    public int getIdea_id() {
        return idea_id;
    }

    public String getApp_name() {
        return app_name;
    }

    public String getApp_package() {
        return app_package;
    }

    public String getApp_logo() {
        return app_logo;
    }

    public String getLong_desc() {
        return long_desc;
    }

    public String getUrl() {
        return url;
    }

    public int getCoin() {
        return coin;
    }

    public int getLeft() {
        return left;
    }

    /** 0 not started, 1 in progress, 2 done. */
    public int getTask_state() {
        return task_state;
    }

    /**
     * TaskDialog sets this to 1 when a task is started and to 2 when it is finished.
     */
    public void setTask_state(int task_state) {
        this.task_state = task_state;
    }

    public List<String> getImp() {
        return imp;
    }

    public List<String> getClk() {
        return clk;
    }

    public List<ActivationUrl> getActivation_url() {
        return activation_url;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    /** One entry of "activation_url": the URLs that pay the task's coins. */
    public static class ActivationUrl {
        /**
         * Null when the entry had no imp_url array.
         */
        private List<String> imp_url;

        ActivationUrl(List<String> imp_url) {
            this.imp_url = imp_url;
        }

        public List<String> getImp_url() {
            return imp_url;
        }
    }
}
