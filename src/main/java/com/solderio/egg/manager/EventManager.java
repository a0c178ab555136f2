package com.solderio.egg.manager;

import de.greenrobot.event.EventBus;

/**
 * One app-wide bus. Events are delivered to onEvent subscribers on the posting thread.
 */
public class EventManager {

    private static final EventManager instance = new EventManager();
    private final EventBus eventBus = new EventBus();

    private EventManager() {
    }

    public static EventManager getInstance() {
        return instance;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public void post(Object event) {
        eventBus.post(event);
    }
}
