package com.elvenor.advlib.__remote__.ui.incite;

import java.util.Observable;
import java.util.Observer;

/**
 * Hands the task wall's events to every registered observer, on the posting thread.
 */
public class EventBus extends Observable {
    private static final EventBus sInstance = new EventBus();

    public static EventBus get() {
        return sInstance;
    }

    public void register(Observer observer) {
        addObserver(observer);
    }

    public void unRegister(Observer observer) {
        deleteObserver(observer);
    }

    public void postEvent(EventMsg msg) {
        setChanged();
        notifyObservers(msg);
    }
}
