/*
 * Fetches the task list with token, device id and user id as query parameters and reports to a
 * Callback on the network thread. A usable answer has code 1 and a data object with a tasks array.
 * Anything else, including a parse failure of any single task, ends in onFail; a successful load
 * also passes data's feature string.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The task list of the task server: {"code":1,"data":{"feature":"...","tasks":[...]}}.
 */
public class TaskModel {
    private static final String TASKS_URL = "http://incite.adserve.example/tasks";

    public interface Callback {
        void onTasks(List<Task> tasks, String feature);

        void onFail(Exception e);
    }

    public void loadTasks(String token, String deviceId, String userId, final Callback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("device_id", deviceId);
        params.put("user_id", userId);
        HttpLite.get().doGet(TASKS_URL, params, new HttpLite.HttpCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody body) {
                List<Task> tasks = new ArrayList<>();
                JSONObject data;
                try {
                    // Any code but 1 is turned into an exception, so it takes the same failure
                    // path as bad JSON.
                    if (body.getCode() != 1) {
                        throw new IOException("task server answered code " + body.getCode());
                    }
                    data = (JSONObject) body.getData();
                    JSONArray list = data.getJSONArray("tasks");
                    for (int i = 0; i < list.length(); i++) {
                        tasks.add(new Task(list.getJSONObject(i)));
                    }
                } catch (Exception e) {
                    callback.onFail(e);
                    return;
                }
                // Called outside the try, so an exception thrown by onTasks is not reported as
                // onFail.
                callback.onTasks(tasks, data.optString("feature"));
            }

            @Override
            public void onFail(Exception e) {
                callback.onFail(e);
            }
        });
    }
}
