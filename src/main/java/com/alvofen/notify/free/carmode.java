/*
 * Runs a car-mode screen as a service. onCreate posts a fixed-id notification and, when overlay
 * drawing is allowed, covers the whole screen with the carlayout view. onStartCommand attaches the
 * touch handlers, so the view reacts only after a start command, not on creation alone. A tap
 * opens voice search in the search package checked by isAppInstalled, or sends the user to its
 * store listing when that package is missing, and a long press stops the service. onDestroy
 * removes the notification and, guarded by isShowing, the overlay.
 */
package com.alvofen.notify.free;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class carmode extends Service {
    private RelativeLayout mTopView;
    private LayoutInflater li;
    ImageView chatHead;
    ImageView img;
    private WindowManager windowManager;
    Drawable icona;
    /**
     * True only between a successful addView and its removal, so onDestroy removes the overlay
     * only when it was attached.
     */
    private boolean isShowing = false;
    WindowManager.LayoutParams params;
    LinearLayout linLayout ;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }




    @Override
    public void onCreate() {
        super.onCreate();
        // Uses id 18356, the same id deleteNotification cancels.
        showNotification(this,"Car-Mode","");
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTopView =  (RelativeLayout) li.inflate(R.layout.carlayout, null);

        final int LAYOUT_FLAG;
        // From API 26, TYPE_PHONE is rejected for app overlays, so TYPE_APPLICATION_OVERLAY is
        // chosen there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG= WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG= WindowManager.LayoutParams.TYPE_PHONE;
        }

        // MATCH_PARENT in both directions fills the screen; the flags keep the screen on, turn it
        // on, and show the overlay above the lock screen.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        // Below API 23 the overlay permission comes with the install; from API 23
        // Settings.canDrawOverlays must return true. When it is false the view is not added and
        // only the notification appears.
        if( (isShowing==false) &&(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(carmode.this))) )
        {
            windowManager.addView(mTopView, params);
            isShowing=true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Setting a listener replaces the previous one, so repeated start commands do not stack
        // handlers.
        mTopView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // stopSelf leads to onDestroy, which removes the overlay.
                stopSelf();
                deleteNotification(carmode.this);
                // Consumes the long press, so the click handler does not also run.
                return true;
            }
        });
        mTopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isAppInstalled(carmode.this, "com.google.android.googlequicksearchbox")) {

                    Intent intentver = new Intent();
                    intentver.setClassName("com.google.android.googlequicksearchbox",
                            "com.google.android.googlequicksearchbox.VoiceSearchActivity");
                    intentver.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Two activities are launched back to back: the explicit voice search
                    // activity, then the generic RECOGNIZE_SPEECH action, whose
                    // ActivityNotFoundException is ignored.
                    startActivity(intentver);

                    Intent i = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                    i.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");

                    try {
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);

                    } catch (final ActivityNotFoundException e) {
                    }


                } else {
                    Toast.makeText(carmode.this,"Installare Google Now!",Toast.LENGTH_LONG).show();
                    Toast.makeText(carmode.this,"Installare Google Now!",Toast.LENGTH_LONG).show();
                    // The market scheme is tried first; if no app handles it, the
                    // ActivityNotFoundException falls back to the web address of the same listing.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.googlequicksearchbox")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }




            }
        });

        // START_NOT_STICKY: after the system kills the service it is not recreated until another
        // start command arrives.
        return START_NOT_STICKY;
    }


    /**
     * Posts or replaces notification 18356 with the car icon; tapping it opens menuactivity. The
     * PendingIntent uses request code 0, and FLAG_UPDATE_CURRENT reuses a matching existing
     * PendingIntent while updating its extras.
     */
    public static void showNotification(Context context, String title, String text) {
        final int stickyid = 18356;
        Notification.Builder b = new Notification.Builder(context);
        b.setSmallIcon(R.drawable.car)
                .setContentTitle(title)
                .setContentText(text);

        Intent resultIntent = new Intent(context, menuactivity.class);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);


        b.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        mNotificationManager.notify(stickyid, b.build());
    }


    public static void deleteNotification(Context context) {
        final int stickyid = 18356;
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(stickyid);
    }

    /**
     * Installed means getApplicationInfo finds the package; NameNotFoundException yields false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean isInstalled;
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteNotification(this);
        if(chatHead !=null){
        }
        if (linLayout !=null){
            windowManager.removeViewImmediate(linLayout);
        }
        super.onDestroy();
        // Removes the overlay only if it was added, then clears the flag so a second removal is
        // not attempted.
        if(isShowing == true) {
            windowManager.removeViewImmediate(mTopView);
            isShowing = false;
        }
    }

}
