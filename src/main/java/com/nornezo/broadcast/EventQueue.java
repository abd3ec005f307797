/*
 * Keeps a bounded queue of integer action codes for the engine. enqueueAction wraps a code in a
 * QueuedEvent without blocking. takeEvent waits at most one microsecond and returns null when
 * nothing is queued or the wait is interrupted.
 */
package com.nornezo.broadcast;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class EventQueue {

    private Broadcaster engine;
    ArrayBlockingQueue<QueuedEvent> events;

    public EventQueue(Broadcaster engine) {
        this.engine = engine;
        // Holds at most 9 events. enqueueAction returns false instead of blocking when full.
        this.events = new ArrayBlockingQueue<>(9);
    }

    public final QueuedEvent takeEvent() {
        QueuedEvent event = null;
        try {
            event = events.poll(1, TimeUnit.MICROSECONDS);

        } catch (Exception ex) { }
        return event;
    }

    public final boolean enqueueAction(int action) {
        QueuedEvent event = new QueuedEvent(engine);
        event.action = action;
        return events.offer(event);
    }

}
