/*
 * A Unity activity that gives the game native account, notification and app-launch services
 * through public methods. Token results go back asynchronously via UnityPlayer.UnitySendMessage to
 * the game object and method named in the request. _ANDROIDAcountManagerGetToken stores that
 * target in fields, and the getTokenKinderMagic callback reads them later. Local notifications are
 * scheduled as AlarmManager broadcasts to AlarmReceiver keyed by an ID, and
 * _ANDROIDDeleteNotifications rebuilds the matching PendingIntent to cancel them. Launch helpers
 * resolve activities through PackageManager and fall back to the store listing, first by market
 * link, then by web page.
 */
package com.brilevo.mkrace;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;
import java.util.List;

public class mkrace extends UnityPlayerActivity
{
    public final static String TAG = "-- :: > UNITY";
    public final static String ARG_AUTH_TOKEN_TYPE = "login_token";
    public final static String ACCOUNT_TYPE = "com.brilevo.magickinder";
    final static String AVATAR_ID = "AVATAR_ID";

    final static String NO_TOKEN = "NO_FOUND_TOKEN";
    /**
     * Posted by AlarmReceiver for every alarm, and cleared before each token request.
     */
    public static final int NOTIFICATION_ID = 888;
    private int number = 0;
    /**
     * Set by _ANDROIDAcountManagerGetToken and read when the token callback fires; a second
     * request before the first returns overwrites them, so both replies go to the latest target.
     */
    private String sms_game_object;
    private String sms_method_token;
    private String sms_method_account;


    public void _ANDROIDAcountManagerGetToken(String game_object,String name_method)
    {
        // Cancels any alarm scheduled with request code NOTIFICATION_ID and removes the shown
        // notification.
        _ANDROIDDeleteNotifications(NOTIFICATION_ID);
        Log.d(TAG,"_ANDROIDAcountManagerGetToken "+game_object+"   "+name_method);
        sms_game_object=game_object;
        sms_method_token = name_method;
        Context con = this.getApplication().getApplicationContext();
        AccountManager am = AccountManager.get(con);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        // Only the first account of the type is used; finding none replies NO_TOKEN at once.
        if(accounts!=null && accounts.length>0)
        {
            if(accounts[0]!=null)
            {
                // With notifyAuthFailure set, the system may ask the user for credentials itself,
                // and the result then holds no token, which the callback reports as NO_TOKEN.
                am.getAuthToken(accounts[0], ARG_AUTH_TOKEN_TYPE, null, true, getTokenKinderMagic, null);
            }
            else
            {
                UnityPlayer.UnitySendMessage(sms_game_object,sms_method_token,NO_TOKEN);
                Log.d(TAG,"getTokenKinderMagic Account no found");
            }
        }
        else
        {
            UnityPlayer.UnitySendMessage(sms_game_object,sms_method_token,NO_TOKEN);
            Log.d(TAG,"getTokenKinderMagic Account no found");
        }
    }
    AccountManagerCallback<Bundle> getTokenKinderMagic = new AccountManagerCallback<Bundle>() {
        // Runs on the main thread, as getAuthToken got no handler. getResult throws if the request
        // was cancelled or failed for authenticator or I/O reasons, and the catch turns that into
        // NO_TOKEN; a result without a token also yields NO_TOKEN through the default.
        public void run(AccountManagerFuture<Bundle> amf) {
            try {
                Bundle bnd = amf.getResult();
                String token = bnd.getString(AccountManager.KEY_AUTHTOKEN, NO_TOKEN);
                String accountName     = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);
                String accountPassword = bnd.getString(AccountManager.KEY_ACCOUNTS);
                Log.d(TAG, "getTokenKinderMagic . . . \n " + accountName + " :: " + accountPassword);
                UnityPlayer.UnitySendMessage(sms_game_object, sms_method_token, token);
                Log.d(TAG," :: :: :: :: ");
            }
            catch (Exception e)
            {
                UnityPlayer.UnitySendMessage(sms_game_object,sms_method_token,NO_TOKEN);
                Log.d(TAG,"NO_FOUND_TOKEN");
            }
        }
    };




    /**
     * Opens whatever activity handles the custom action; if none resolves, shows the store listing
     * of the tablet package, falling back to the web page when no app handles market links.
     */
    public void _ANDROIDAcountManagerOpenFerreroApp()
    {
        final String appPackageName_tab = "com.brilevo.magickinder.tablet";
        Intent intent = new Intent("com.brilevo.magickinder.OPEN_MK_APP");
        PackageManager pm = getPackageManager();
        List<ResolveInfo> ris = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean isIntentSafe = ris.size() > 0;
        if(isIntentSafe){
            startActivity(intent);
        }else
        {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName_tab)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName_tab)));
            }
        }

    }
    /**
     * Reads AVATAR_ID from the intent that launched this activity; null if the launcher did not
     * set it.
     */
    public String _ANDROIDGetCurrentAvaterID()
    {
        String userData = getIntent().getStringExtra(AVATAR_ID);
        Log.d(TAG,"_ANDROIDGetCurrentAvaterID 3"+userData);
        return userData;
    }

    public void _ANDROIDAddLocalNotification(String title,String mensaje ,int secondsFromNow,int _ID)
    {
        Log.d(TAG,"public void _ANDROIDAddLocalNotification"+_ID+"  "+title+"  "+mensaje);
        AlarmManager mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // These extras are what AlarmReceiver turns into the notification title and text.
        Intent mNotificationReceiverIntent = new Intent(this,AlarmReceiver.class);
        mNotificationReceiverIntent.putExtra("title", title);
        mNotificationReceiverIntent.putExtra("message", mensaje);
        // Using _ID as request code with FLAG_UPDATE_CURRENT maps each ID to one PendingIntent, so
        // scheduling the same ID again replaces the earlier alarm and its text rather than adding
        // a second one.
        PendingIntent mAlarmSender = PendingIntent.getBroadcast(this, _ID, mNotificationReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        // Wall-clock target: with secondsFromNow 60 at time t the alarm fires at t plus 60000 ms,
        // and RTC_WAKEUP wakes the device for it.
        calendar.add(Calendar.SECOND, secondsFromNow);
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mAlarmSender);

    }
    public void _ANDROIDDeleteNotifications(int _ID)
    {
        Log.d(TAG,"public void _ANDROIDDeleteNotifications "+_ID);

        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // No extras are needed here: PendingIntent matching ignores extras, so the component plus
        // request code _ID finds the one _ANDROIDAddLocalNotification made. If none exists,
        // FLAG_UPDATE_CURRENT creates one, which is then cancelled at once.
        Intent intent = new Intent(this, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), _ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        pi.cancel();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Only clears a shown notification when _ID equals NOTIFICATION_ID, the ID AlarmReceiver
        // posts under.
        notificationManager.cancel(_ID);
        Log.d(TAG,"public void _ANDROIDDeleteNotifications 2 "+_ID);
    }

    /**
     * Launches the first launcher activity whose package name matches pfPackageName, ignoring
     * case; if none matches or the lookup throws, shows that package's store listing instead.
     */
    public void _ANDROIDstartApplication(String pfPackageName)
    {
        try {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.addFlags(PackageManager.MATCH_DEFAULT_ONLY);
            List<ResolveInfo> resolvedActivityList = this.getPackageManager().queryIntentActivities(mainIntent, 0);

            for (ResolveInfo ri : resolvedActivityList) {
                if (ri.activityInfo.packageName.equalsIgnoreCase(pfPackageName)) {
                    launchComponent(ri.activityInfo.packageName, ri.activityInfo.name);
                    return;
                }
            }
            showInMarket(pfPackageName);
        }catch (Exception e)
        {
            showInMarket(pfPackageName);
        }
    }
    private void launchComponent(String pfPackageName, String className) {
        Log.d(TAG,"launchComponent" + pfPackageName + " name:: " + className);
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setComponent(new ComponentName(pfPackageName, className));
        // NEW_TASK starts the other app in its own task rather than on top of this one.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
    }

    private void showInMarket(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // No app handles market links: the same page on the web.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(intent);
        }
    }
}
