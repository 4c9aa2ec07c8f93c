/*
 * Shows one task in a dialog built from a TaskListItemLayout and a single action button, and moves
 * the shared Task through its states. A click on a started task whose app is installed marks it
 * done, posts event 10 and closes. Any other click marks it started, posts event 12 with the list
 * position, opens the task URL in ADBrowser with the app name as title, and relabels the button.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elvenor.advlib.__remote__.framework.ImageLoader;
import com.elvenor.advlib.ui.front.ADBrowser;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a task and runs it: the button starts it (opens its URL in ADBrowser, event 12, state 1); once the task's
 * app is installed, the button finishes it (event 10, state 2).
 */
public class TaskDialog extends Dialog {

    public TaskDialog(final Context context, final Task task, final int position) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        TaskListItemLayout item = new TaskListItemLayout(context);
        ImageLoader.get().load(task.getApp_logo(), item.icon);
        item.name.setText(task.getApp_name());
        // The server's <br> tags become line breaks for the TextView.
        item.desc.setText(task.getLong_desc().replaceAll("<br>", "\n"));
        item.award.setText("+" + task.getCoin() + "金币");
        content.addView(item);
        final Button action = new Button(context);
        // Only state 0 shows the start label; states 1 and 2 show the claim label.
        action.setText(task.getTask_state() == 0 ? "开始任务" : "领取奖励");
        content.addView(action);
        setContentView(content);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Events carry a map so receivers get the Task object itself; posting runs the
                // observers here on the main thread.
                Map<String, Object> params = new HashMap<>();
                params.put("task", task);
                // A done task, or a started one whose app is missing, falls through and is started
                // again.
                if (task.getTask_state() == 1 && isInstalled(context, task.getApp_package())) {
                    task.setTask_state(2);
                    EventBus.get().postEvent(new EventMsg(10, params));
                    dismiss();
                    return;
                }
                task.setTask_state(1);
                params.put("position", position);
                EventBus.get().postEvent(new EventMsg(12, params));
                Bundle tbundle = new Bundle();
                tbundle.putString("title", task.getApp_name());
                context.startActivity(new Intent(context, ADBrowser.class)
                        .putExtra("url", task.getUrl()).putExtra("tbundle", tbundle));
                action.setText("领取奖励");
            }
        });
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks only whether the package exists; a missing package throws
            // NameNotFoundException.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
