/*
 * Reacts to incoming SMS broadcasts by parsing each PDU in the "pdus" extra, resolving the sender
 * to a contact name and passing the part through a chain of gates. The default SMS app's package
 * must have a value in the "newpref" file, the ringer must not be silent and "AllState" in
 * "preferenze" must not contain "off". The headphone and vehicle checks must also pass, and these
 * read static flags held by listenerserv, MyBTReceiver and ActivityRecognizedService. A passing
 * part is appended to listenerserv.listmessage through storemessage. The pop activity is then
 * started with the sender number for replies, unless "activecall" is true or pop.activity_name is
 * "on".
 */
package com.alvofen.notify.free;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

/**
 * Parsed values live in instance fields that are overwritten for every PDU, so they only describe
 * the part currently being handled.
 */
public class SMS extends BroadcastReceiver {

    /**
     * Extra key whose value is an array of raw PDUs, one element per received message part.
     */
    public static final String SMS_BUNDLE = "pdus";
    protected String notificationMsg;
    protected String notificationText;
    public static final String PREFERENZE = "preferenze";
    protected String notificationMsg2;
    private String smsBody;
    private String address;
    private String messagesms;
    private String senderNum;
    AudioManager audioManager;
    SmsMessage smsMessage;
    boolean interaction;
    int bondedDevices;
    private String packageoriginal;
    private String applicationName;
    public static final String SMS_DEFAULT_APPLICATION = "sms_default_application";
    String message;
    final SmsManager sms = SmsManager.getDefault();

    @Override
    public void onReceive(Context context, Intent intent) {

        // The default SMS app's package is the key looked up in "newpref", the same per-package
        // entry customappdue reads to mark an app as selected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            packageoriginal = Telephony.Sms.getDefaultSmsPackage (context);
        } else { // For below Kitkat devices
            packageoriginal = Settings.Secure.getString (context.getContentResolver (), SMS_DEFAULT_APPLICATION);
        }

        Bundle intentExtras = intent.getExtras();     // Get Bundle (Xtras) from the SMS intent
        // The format travels with the PDUs and is needed by the two-argument createFromPdu used on
        // API 23 and above.
        String format = intentExtras.getString("format"); // If we get format , set it for further processing for API level 23

        if (intentExtras != null) {

            Object[] sms = (Object[]) intentExtras.get(SMS_BUNDLE);
            // Each PDU is handled on its own, so a message split into three parts produces three
            // records in listmessage and up to three start requests for the pop activity.
            for (int i = 0; i < sms.length; ++i) {

                // In case if API level is 23 and above , we need to pass format to create message using below 2 lines
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    smsMessage = SmsMessage.createFromPdu((byte[]) sms[i],format);
                else
                    smsMessage = SmsMessage.createFromPdu((byte[]) sms[i]);

                smsBody = smsMessage.getMessageBody().toString();
                address = smsMessage.getOriginatingAddress();
                messagesms=smsBody;
                // Falls back to the raw number when no contact matches; the result lands in the
                // name field declared further down.
                name = getContactDisplayNameByNumber(address,context).toString();
                senderNum=address;
                SharedPreferences pref = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // A null value means the default SMS package is not enabled, and the part is
                // dropped without storing a record.
                if ( loadPreferencesData(packageoriginal,context) != null  ){


                    if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT){


                    }else if ( pref.getString("AllState", null ) != null && pref.getString("AllState", null ).contains("off") )    {


                    }  else {

                        SharedPreferences menupref = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
                        final String checksoloconbtconn = menupref.getString("connonly", null);
                        final   String jackstringverify  = menupref.getString("jackin", null);
                        // Vehicle gate below: "onlyvehicle" unset or containing "off" passes,
                        // while "on" passes only while ActivityRecognizedService.onlyvehicle is
                        // true.
                        final String stringonlyvehicle = menupref.getString("onlyvehicle", null);


                        // Output gate. An unset "jackin" or "connonly" counts as "off", and both
                        // at "off" passes. Otherwise jack "on" needs listenerserv.plugjack, and
                        // connonly "on" needs MyBTReceiver.checkconnected or a live headset.
                        if ( ( (jackstringverify  == null) && (checksoloconbtconn == null)  )  ||( ( jackstringverify  != null) && (jackstringverify.contains("off")) && (checksoloconbtconn != null) &&(checksoloconbtconn.contains("off")) ) || ( (checksoloconbtconn == null) && (jackstringverify  != null) && (jackstringverify.contains("off") ) ) || ( (jackstringverify  == null) && (checksoloconbtconn != null) &&(checksoloconbtconn.contains("off"))  ) || ( (jackstringverify  != null) && (jackstringverify.contains("on")) && (listenerserv.plugjack)  )  || ( (checksoloconbtconn != null) &&(checksoloconbtconn.contains("on")) && ( (MyBTReceiver.checkconnected) || ( realtimeBluetoothHeadset(context) )  ) ) ) {
                            //jack dentro oppure cuffie bluetooth

                            ////////// verifica vehicle o meno

                            if (    (stringonlyvehicle == null) || (  (stringonlyvehicle != null ) && (stringonlyvehicle.contains("off")) ) || ( (stringonlyvehicle != null ) && (stringonlyvehicle.contains("on")) && ( ActivityRecognizedService.onlyvehicle == true )  ) ) {


                                // The record joins the name twice, the "<package>" marker with the
                                // package, and "###" before the body; storemessage then turns line
                                // breaks in the body into spaces.
                                storemessage(name+"<<-<0|||-"+name+"<package>"+packageoriginal+"###"+messagesms);


                                Intent intentClick = new Intent(context, pop.class);
                                intentClick.putExtra("check", "fromsmsnew");
                                intentClick.putExtra("source", "SMS");
                                intentClick.putExtra("numeroforreply", senderNum);
                                // NEW_TASK is required because a receiver's context is not an
                                // activity; CLEAR_TASK clears the task the activity starts into,
                                // so it opens with this message's extras.
                                intentClick.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intentClick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                // "AllState" is read again, but the record is already stored by
                                // now, so the checks below only decide whether the activity is
                                // launched.
                                if ((pref.getString("AllState", null) != null) && (pref.getString("AllState", null).contains("off"))) {
                                } else {
                                    // Defaults to false when unset; a true value suppresses the
                                    // launch but not the stored record.
                                    boolean activecallcheck = pref.getBoolean("activecall", false);

                                    if (loadPreferencesData(packageoriginal, context) != null) {  // package  della notifica

                                        if (activecallcheck) {
                                        } else {


                                            if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                                                //silent mode



                                            } else {
                                                //normal


                                                if (pop.activity_name.equals("on")) {

                                                } else {

                                                    // Reached only when pop.activity_name is not "on";
                                                    // otherwise the message exists only as the record in
                                                    // listmessage.
                                                    context.startActivity(intentClick);
                                                }


                                            }
                                        }
                                    }

                                }
                            }


                        }


                    }


                }



            }

        }
    }

    /**
     * Queries PhoneLookup with the number appended to its filter URI and returns the DISPLAY_NAME
     * of the first matching row. The number itself is returned when there is no match, the cursor
     * is null, or a NullPointerException occurs; the finally block closes any cursor it got.
     */
    public String getContactDisplayNameByNumber(String number,Context context) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String name = number;
        ContentResolver contentResolver = context.getContentResolver();

        Cursor contactLookup = contentResolver.query(uri, null, null, null,
                null);
        try {
            if (number != null) {
                if (contactLookup != null && contactLookup.getCount() > 0) {
                    // The cursor starts before the first row, so one moveToNext positions it on
                    // the first match.
                    contactLookup.moveToNext();
                    name = contactLookup.getString(contactLookup
                            .getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                }
            }
        } catch (NullPointerException exception) {
        } finally {
            if (contactLookup != null) {
                contactLookup.close();
            }
        }
        return name;
    }

    String name = "";



    /**
     * Returns true only if the adapter exists and is enabled, "btfiltroattivo" is unset or
     * contains "off", and the headset profile reports STATE_CONNECTED. When "btfiltroattivo" holds
     * a value without "off" it returns false even while a headset is connected.
     */
    public boolean realtimeBluetoothHeadset(Context context) {
        boolean status = false;
        BluetoothManager mBluetoothManager =  (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBtAdapter = mBluetoothManager.getAdapter();
        if(mBtAdapter != null && mBtAdapter.isEnabled()) {
            //------------------qui controllo blocco audio bluetooth-----------------------------------------
            SharedPreferences newsetting = context.getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
            final String btfiltrostring = newsetting.getString("btfiltroattivo", null);

            if ((btfiltrostring == null) || ((btfiltrostring != null) && (btfiltrostring.contains("off")))) {
                if (     mBtAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED) {
                    status = true;
                }
            }
        }

        return status;
    }

    public static String names=null;

    /**
     * Each carriage return and each line feed becomes its own space, so "Hi\r\nBob" is stored as
     * "Hi  Bob" with two spaces, keeping every record on one line.
     */
    public static void storemessage(String message){
        String mess=message.replaceAll("\\r|\\n", " ");
        listenerserv.listmessage.add(mess);
    }


    /**
     * Reads from "newpref", not "preferenze"; returns null when the key is absent, which callers
     * treat as disabled.
     */
    private String loadPreferencesData(String KEY,Context context) {
        SharedPreferences sp = context.getSharedPreferences("newpref", Context.MODE_PRIVATE);
        String data = sp.getString(KEY, null);
        return data;
    }

}
