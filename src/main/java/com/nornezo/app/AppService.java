/*
 * Runs as a started foreground service that keeps a notification up while broadcasting is
 * attached. An ACTION_START intent attaches a state listener to the Broadcaster singleton and
 * shows a "Standby" notification. ACTION_STOP detaches it and stops the service, guarded by the
 * static isRunning flag, which updateNotification also checks before reposting text. The static
 * listener field is set from outside through setListener.
 */
package com.nornezo.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.nornezo.App;
import com.nornezo.broadcast.Broadcaster;
import com.nornezo.broadcast.EngineCallback;

import nornezo.live.video.stream.youtube.R;

public class AppService extends Service {
    /**
     * Static so the static updateNotification and repeated start commands all see one flag for the
     * whole process.
     */
    static boolean isRunning = false;
    private EngineCallback stateListener = new ServiceStateListener(this);
    static StreamEventListener listener;

    @Override
    public int onStartCommand(Intent intent, int flags, int stratId) {
        // A null intent is ignored; with START_STICKY the system may restart the service with a
        // null intent after killing it.
        if(intent != null) {
            if (intent.getAction().equals(App.ACTION_START)) {
                Broadcaster.getInstance().attach(stateListener);
                startForeground(App.NOTIFICATION_ID,
                        buildNotification("Standby"));
                isRunning = true;
            } else if (intent.getAction().equals(App.ACTION_STOP)) {
                // A stop received while not running does nothing, so detach and stopForeground are
                // never repeated.
                if (isRunning) {
                    isRunning = false;
                    Broadcaster.getInstance().detach();
                    stopForeground(true);
                    stopSelf();
                }
            }
        }
        return START_STICKY;
    }

    private Notification buildNotification(String stateText) {
        Intent intent = new Intent(this, RecordActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pending = PendingIntent.getActivity(this, 0,
                intent,  0);

        // The decoded icon is rescaled to 128 by 128 pixels, unfiltered, for the notification's
        // large icon.
        Bitmap bigIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.app_icon_96);

        String appName = App.getResString(R.string.app_name);
        String notificationTicker = "" + Html.fromHtml("<b>" + appName + "</b>");
        return new NotificationCompat.Builder(this)
                .setTicker(notificationTicker)
                .setContentTitle(notificationTicker)
                .setContentText(stateText)
                .setSmallIcon(R.drawable.app_icon_96)
                .setLargeIcon(Bitmap.createScaledBitmap(bigIcon, 128, 128, false))
                .setContentIntent(pending)
                .build();
    }

    // Replaces the foreground notification text while the service is running
    static void updateNotification(AppService service, String stateText) {
        if (isRunning) {
            ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE))
                    .notify(App.NOTIFICATION_ID, service.buildNotification(stateText));
        }
    }

    public static void setListener(StreamEventListener l) {
        listener = l;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
