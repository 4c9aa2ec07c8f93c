/*
 * Sends one fire-and-forget trace GET per call, tagging the task's idea id, an event name and a
 * third value that defaults to the current user id.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import com.elvenor.advlib.__remote__.core.ICliUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The task wall's trace reports about one task (op2: its idea id).
 */
public class ReportManager {
    public static void reportEvent(Task task, String op1) {
        reportEvent(task, op1, TaskListFragment.sUserId);
    }

    public static void reportEvent(Task task, String op1, String op3) {
        Map<String, String> reportMap = new HashMap<>();
        reportMap.put("t", "sdk_incite");
        reportMap.put("op1", op1);
        reportMap.put("op2", String.valueOf(task.getIdea_id()));
        reportMap.put("op3", op3);
        reportMap.put("opt_v", "1.635");
        // There is no callback, so a failed report goes unnoticed.
        HttpLite.get().doGet(ICliUtils.TRACE_URL, reportMap, null);
    }

    public static void reportException(Task task, Exception e) {
        // The exception's text travels as the third value.
        reportEvent(task, "EXCEPTION", String.valueOf(e));
    }
}
