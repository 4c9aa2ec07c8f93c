/*
 * Passes the caller's token, device id and user id to TaskModel.loadTasks and routes the model's
 * callback to an ITaskView. On success the view's tab is set from the returned feature string
 * before the task list is shown.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.util.Log;

import java.util.List;

public class TaskPresenterImpl {
    private final TaskModel mModel;
    private final ITaskView mView;

    public TaskPresenterImpl(TaskModel model, ITaskView view) {
        mModel = model;
        mView = view;
    }

    /** Loads the task list off the main thread and hands it to the view. */
    public void loadTasks(String token, String deviceId, String userId) {
        mModel.loadTasks(token, deviceId, userId, new TaskModel.Callback() {
            @Override
            public void onTasks(List<Task> tasks, String feature) {
                mView.initTab(feature);
                mView.showTasks(tasks);
            }

            @Override
            public void onFail(Exception e) {
                // A failure is only logged and turned into the view's no-task state, so the
                // exception never reaches the caller of loadTasks.
                Log.e("TaskPresenterImpl", "Cannot load the tasks: " + e);
                mView.noTask();
            }
        });
    }
}
