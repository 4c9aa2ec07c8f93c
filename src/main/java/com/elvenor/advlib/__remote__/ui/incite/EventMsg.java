package com.elvenor.advlib.__remote__.ui.incite;

/**
 * An event of the task wall: 10 task updated or done, 11 a finished task (a MyTask), 12 task started, 14 reward failed.
 */
public class EventMsg {
    public int what;
    public Object obj;

    public EventMsg(int what) {
        this.what = what;
    }

    public EventMsg(int what, Object obj) {
        this.what = what;
        this.obj = obj;
    }
}
