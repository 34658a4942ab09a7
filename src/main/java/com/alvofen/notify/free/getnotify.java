/*
 * Switches message reading on or off and shows its status. Each broadcast reloads the per-source
 * switches from "preferenze" and joins the labels of those set to "on" into one space-separated
 * line. An action or extra containing "AllOn" shows the status notification through
 * start.showNotification with that line and stores "AllState" as "on". "AllOff" shows an empty
 * line and stores "off", and "car" starts the pop activity with the "fromplaymessage" extra. SMS
 * checks the stored "AllState" before handling a message.
 */
package com.alvofen.notify.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class getnotify extends BroadcastReceiver {

    /**
     * These action strings contain the "AllOn" and "AllOff" substrings that onReceive tests for.
     */
    static final  String YES = "com.voice.speak.messages.AllOn";
    static final  String NO = "com.voice.speak.messages.AllOff";
    String AllState;
    String bluetooth;
    String bluetoothaudio;
    menuactivity menu;
    private String checktw;
    private String checkfb;
    private String checkfbmess;
    private String checkgmail;
    private String checkwha;
    private String checkcalend;
    private String checkstringsms;
    public static final String PREFS_NAME = "preferenze";
    private String statonotifica;
    private String testonotifica;
    private String checkhangouts;
    private String telegram;
    private String viber;
    private String incall;
    private int iconstatus;
    private String checkautodetect;
    private String textautobt;

    @Override
    public void onReceive(Context context, Intent intent) {


        // Null for an intent sent without an action; the same switches can then arrive as extras
        // keys.
        final String action = intent.getAction();

        Bundle extras = intent.getExtras();



        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Each value is null when never saved; a source counts only when its value contains "on".
        checktw = settings.getString("checktw", null);

        checkfb= settings.getString("checkfb", null);

        checkfbmess= settings.getString("checkfbmess", null);

        checkgmail= settings.getString("checkgm", null);

        checkwha= settings.getString("checkwhats", null);

        checkcalend= settings.getString("checkcalend", null);

        checkstringsms= settings.getString("autoread", null);

        checkhangouts= settings.getString("checkhg", null);

        telegram= settings.getString("checktg", null);

        viber= settings.getString("viber", null);

        incall= settings.getString("checkincall", null);

        bluetooth= settings.getString("connonly", null);

        bluetoothaudio= settings.getString("audiobluetooth", null);
        checkautodetect = settings.getString("checkautodetect", null);


        // Reset at the start of every broadcast so labels from an earlier call on this instance do
        // not pile up.
        testonotifica ="";
        textautobt = "";
        // With "checkgm" and "autoread" set to "on" and the rest unset, the line becomes "Mail Sms
        // " with a trailing space.
        if ((checkfb !=null)&&(checkfb.contains("on"))) {
            testonotifica =testonotifica +"Facebook ";
        }
        if ((checkfbmess !=null)&&(checkfbmess.contains("on"))) {
            testonotifica= testonotifica+"Messenger ";
        }
        if ((checkgmail !=null)&&(checkgmail.contains("on"))) {
            testonotifica= testonotifica+"Mail ";
        }
        if ((checkwha !=null)&&(checkwha.contains("on"))) {
            testonotifica= "" + testonotifica;
        }
        if ((checktw !=null)&&(checktw.contains("on"))) {
            testonotifica= testonotifica+"Twitter ";
        }
        if ((checkcalend!=null)&&(checkcalend.contains("on"))) {
            // The calendar label is a string resource, so it follows the device language, unlike
            // the fixed labels.
            testonotifica= testonotifica+context.getResources().getString(R.string.getnotifycalendar) +" ";
        }
        if ((incall!=null)&&(incall.contains("on"))) {

        }
        if ((checkstringsms!=null)&&(checkstringsms.contains("on"))) {
            testonotifica= testonotifica+"Sms ";
        }

        if ((telegram!=null)&&(telegram.contains("on"))) {
            testonotifica= testonotifica+"Telegram ";
        }

        if ((checkhangouts!=null)&&(checkhangouts.contains("on"))) {
            testonotifica= testonotifica+"Hangout ";
        }

        if ((viber!=null)&&(viber.contains("on"))) {
            testonotifica= testonotifica+"Viber ";
        }

        if (testonotifica.equals("")){ testonotifica = "";}



        // Branches are tested in order, so a broadcast carrying both "AllOn" and "AllOff" is
        // treated as AllOn. In the later branches && binds tighter than ||, which gives the same
        // "action contains X or extras hold X" test as here.
        if ( ( ( action !=null )&& ( (action.contains("AllOn"))  ) ) || ( extras != null &&   extras.containsKey("AllOn")    ) ){


            statonotifica = context.getResources().getString(R.string.getnotyletturaon);
            iconstatus = R.drawable.notonn;

            // The title is the app name, a space, then "Auto Bt" when "checkautodetect" is on, or
            // just the trailing space otherwise.
            if ((checkautodetect !=null)&&(checkautodetect.contains("on"))) {
                textautobt = "Auto Bt";
            }else {
                textautobt = "";
            }
            start.showNotification(context, context.getResources().getString(R.string.app_name)+" "+textautobt,testonotifica,statonotifica,iconstatus);


            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("AllState", "on");
            // apply writes to disk in the background, but later reads in this process see the new
            // value at once.
            editor.apply();



        }else if (( action != null ) && (  action.contains("AllOff") ) || ( extras != null &&   extras.containsKey("AllOff")    ) ) {



            if ((checkautodetect !=null)&&(checkautodetect.contains("on"))) {
                textautobt = "Auto Bt";
            }else {
                textautobt = "";
            }

            statonotifica = context.getResources().getString(R.string.getletturaoff);
            // The source list is cleared so the off notification shows only the status text.
            testonotifica ="";
            iconstatus = R.drawable.notoffn;
            start.showNotification(context, context.getResources().getString(R.string.app_name)+" "+textautobt,testonotifica,statonotifica,iconstatus);


            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("AllState", "off");
            editor.apply();


        } else if (( action != null ) && (  action.contains("car")  ) || ( extras != null &&   extras.containsKey("car")    ) ) {

            Intent intentClick = new Intent(context, pop.class);
            // NEW_TASK is required to start an activity from a receiver context; CLEAR_TASK clears
            // the task it starts into.
            intentClick.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intentClick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentClick.putExtra("check", "fromplaymessage");
            context.startActivity(intentClick);
            context.startService(intentClick);

        }

    }


}
