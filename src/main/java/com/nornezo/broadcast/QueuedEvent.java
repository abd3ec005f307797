package com.nornezo.broadcast;

/**
 * One event queue entry, carrying only an action code.
 */
public final class QueuedEvent {

    int action;

    public QueuedEvent(Broadcaster engine) {

    }

}
