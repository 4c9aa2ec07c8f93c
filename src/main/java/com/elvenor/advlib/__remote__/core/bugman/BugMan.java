/*
 * Reports an exception to the trace server on a new thread, the map carrying the reporter's class
 * name, the message and the exception's class name but no stack trace.
 */
package com.elvenor.advlib.__remote__.core.bugman;

import com.elvenor.advlib.__remote__.core.ICliUtils;

import java.util.Map;
import java.util.TreeMap;

public class BugMan {
    /**
     * Reports an exception to the trace server, off the calling thread.
     */
    public static void AsyncReportException(Object who, String msg, Throwable e) {
        final Map<String, String> data = new TreeMap<String, String>();
        data.put("t", "exception");
        data.put("op1", who == null ? "n/a" : who.getClass().getName());
        // A null msg is sent as "null", a null who as "n/a" and a null e as an empty string.
        data.put("op2", String.valueOf(msg));
        data.put("op3", e == null ? "" : e.getClass().getName());
        data.put("opt_v", "1.635");
        new Thread(new Runnable() {
            @Override
            public void run() {
                ICliUtils.SingleReport(data);
            }
        }).start();
    }
}
