/*
 * Receives Broadcaster engine events and writes a status line to AppService's notification for
 * each one. It then forwards the event to the static AppService.listener when one is registered.
 * Each handler updates the notification first. Any exception thrown by the listener is caught and
 * discarded, so a failing listener never reaches the engine.
 */
package com.nornezo.app;

import com.nornezo.Util;
import com.nornezo.broadcast.Controller;
import com.nornezo.broadcast.Broadcaster;
import com.nornezo.broadcast.EngineCallback;

final class ServiceStateListener implements EngineCallback
{
    private AppService service;

    ServiceStateListener(AppService s)
    {
        service = s;
    }

    @Override
    public final void onFinished()
    {
        String text = "Session is disconnected.";
        AppService.updateNotification(service, text);

        try
        {
            // With no listener registered, only the notification changes.
            if(AppService.listener != null)
            {
                // A finish calls onStateChanged and then onDisconnected, in that order.
                AppService.listener.onStateChanged();
                AppService.listener.onDisconnected();
            }
        }
        catch(Exception e)
        {
        }
    }

    @Override
    public final void onError(String text)
    {
        // The notification shows a fixed text; the engine's detailed message goes only to the
        // listener.
        AppService.updateNotification(service, "Recording error");
        try
        {
            if(AppService.listener != null)
            {
                AppService.listener.onStreamError(text);
            }
        }
        catch(Exception e)
        {
        }
    }

    @Override
    public final void onStateChanged()
    {
        Broadcaster engine = Broadcaster.getInstance();
        // An idle engine reads "Ready to stream", and any other state reads "Now recording".
        String text = engine.isIdle() ? "Ready to stream" : "Now recording";
        AppService.updateNotification(service, text);

        try
        {
            if(AppService.listener != null)
            {
                // A start calls the listener's onStateChanged.
                AppService.listener.onStateChanged();
            }
        }
        catch(Exception e)
        {
        }
    }

    @Override
    public final void onStats()
    {
        Broadcaster engine = Broadcaster.getInstance();
        Controller c = engine.getController();

        // Duration, bitrate and bytes sent from the engine's Controller are joined with two spaces
        // between each; bytesSent is cast to long for formatBytes.
        String text = Util.formatTime(c.duration) + "  " + Util.formatBitrate(c.bitrate);
        text += "  " + Util.formatBytes((long)c.bytesSent);
        AppService.updateNotification(service, text);

        try
        {
            if(AppService.listener != null)
            {
                AppService.listener.onStats();
            }
        }
        catch(Exception e)
        {
        }
    }
}
