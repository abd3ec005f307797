package com.nornezo.broadcast;

/**
 * One event queue entry, carrying only a track index.
 */
public final class QueuedEvent {

    int track;

    public QueuedEvent(Broadcaster engine) {

    }

}
