/*
 * Holds a notification id together with intent action, notification channel and activity class
 * name strings for use within the package; the private constructor prevents instances.
 */
package com.example.ws_test4;

class Constants {

    static final int NOTIFY_MANAGER_START_FOREGROUND_SERVICE = 1001;

    static final String INTENT_ACTION_GRANT_USB = "com.github.mikephil.charting.GRANT_USB";
    static final String INTENT_ACTION_DISCONNECT = "com.github.mikephil.charting.Disconnect";
    static final String NOTIFICATION_CHANNEL = "com.github.mikephil.charting.Channel";
    static final String INTENT_CLASS_MAIN_ACTIVITY = "com.github.mikephil.charting.WashNfcActivity";

    private Constants() {    }

}
