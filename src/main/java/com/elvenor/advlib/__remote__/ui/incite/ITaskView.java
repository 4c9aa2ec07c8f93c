/*
 * Callbacks a task list screen implements: tasks, none, or a tab from a feature.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import java.util.List;

public interface ITaskView {
    void showTasks(List<Task> tasks);

    void noTask();

    void initTab(String feature);
}
