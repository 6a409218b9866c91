/*
 * Checks each _ANDROID method of mkrace under Robolectric by what it leaves in the shadows. These
 * are lines logged under "Unity", scheduled alarms, posted notifications and recorded started
 * activities. Every test launches the activity through the package's launch intent. The helpers
 * share the alarm and notification services held in fields. tokenSent and firedTitle idle the main
 * looper so callbacks and alarm receivers finish before results are read. Because JUnit builds a
 * new instance per test and Robolectric a new application, no alarm, account or log line carries
 * over between tests.
 */
package com.brilevo.mkrace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MkraceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Starts mkrace as the launcher does, through the manifest's MAIN/LAUNCHER entry. */
    private mkrace launch(String avatarId) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // With null the extra stays absent, and avatarIdComesFromTheLaunchingIntent expects that
        // to read back as null.
        if (avatarId != null) intent.putExtra("AVATAR_ID", avatarId);
        return Robolectric.buildActivity(mkrace.class, intent).setup().get();
    }

    private String tokenSent(mkrace activity) {
        activity._ANDROIDAcountManagerGetToken("Game", "OnToken");
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first "Unity" line is read, so the test must log nothing to Unity before this
        // call. If nothing arrived, get(0) throws.
        return ShadowLog.getLogsForTag("Unity").get(0).msg;
    }

    private String firedTitle() {
        // The notification is always read under NOTIFICATION_ID, whatever id scheduled the alarm.
        // The tests therefore expect the posted id to be fixed. A null alarm here means nothing
        // was scheduled.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications).getNotification(mkrace.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * This registers a fake activity, packageName + ".Main", as the handler of exactly this
     * intent. With checkActivities(true), starting an intent that has no such entry throws instead
     * of being recorded.
     */
    private void resolves(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startsFromTheLauncherWithItsResources() {
        mkrace activity = launch(null);
        // Launching must resolve to mkrace itself, so the manifest's launcher entry points at it.
        assertEquals(new ComponentName(app, mkrace.class), activity.getComponentName());
        assertEquals("mkrace", activity.getString(R.string.app_name));
        assertNotNull(activity.getDrawable(R.drawable.app_icon));
        assertNotNull(activity.getDrawable(R.mipmap.ic_launcher));
    }

    @Test
    public void avatarIdComesFromTheLaunchingIntent() {
        assertEquals("42", launch("42")._ANDROIDGetCurrentAvaterID());
        // No extra gives null, not an empty string.
        assertNull(launch(null)._ANDROIDGetCurrentAvaterID());
    }

    @Test
    public void tokenOfTheAccountGoesToTheGameAfterClearingAlarm888() {
        AccountManager accounts = AccountManager.get(app);
        Account account = new Account("kid", mkrace.ACCOUNT_TYPE);
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, mkrace.ARG_AUTH_TOKEN_TYPE, "secret");
        mkrace activity = launch(null);
        activity._ANDROIDAddLocalNotification("Race", "r", 60, mkrace.NOTIFICATION_ID);
        assertEquals("Game.OnToken(secret)", tokenSent(activity));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void noAccountOfTheTypeSendsNoFoundToken() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("kid", "other.type"));
        assertEquals("Game.OnToken(NO_FOUND_TOKEN)", tokenSent(launch(null)));
    }

    @Test
    public void aRequestThatMustPromptTheUserSendsNoFoundToken() {
        // The account has no stored token, and an authenticator is registered for the type. The
        // game must still receive NO_FOUND_TOKEN rather than anything else.
        shadowOf(AccountManager.get(app)).addAuthenticator(mkrace.ACCOUNT_TYPE);
        shadowOf(AccountManager.get(app)).addAccount(new Account("kid", mkrace.ACCOUNT_TYPE));
        assertEquals("Game.OnToken(NO_FOUND_TOKEN)", tokenSent(launch(null)));
    }

    @Test
    public void companionAppOpensThroughItsActionElseTheMarketElseTheWeb() {
        mkrace activity = launch(null);
        // From here an unresolved start throws, so each step adds one handler and the call must
        // pick the most preferred one that resolves. First only the web page resolves, so it is
        // used. Then the market URL resolves and wins. Last, the app's own action wins over both.
        shadowOf(app).checkActivities(true);
        String page = "details?id=com.brilevo.magickinder.tablet";
        resolves(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + page)), "browser");
        activity._ANDROIDAcountManagerOpenFerreroApp();
        assertEquals("https://play.google.com/store/apps/" + page, started().getDataString());

        resolves(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + page)), "store");
        activity._ANDROIDAcountManagerOpenFerreroApp();
        assertEquals("market://" + page, started().getDataString());

        resolves(new Intent("com.brilevo.magickinder.OPEN_MK_APP"), "com.brilevo.magickinder");
        activity._ANDROIDAcountManagerOpenFerreroApp();
        assertEquals("com.brilevo.magickinder.OPEN_MK_APP", started().getAction());
    }

    @Test
    public void localNotificationFiresAndOpensMkrace() throws Exception {
        launch(null)._ANDROIDAddLocalNotification("Race", "Come back", 60, 5);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The delay is in seconds: 60 gives 60 000 ms, allowing 2 000 ms of drift.
        assertEquals(System.currentTimeMillis() + 60_000, alarm.getTriggerAtMs(), 2_000);

        // The alarm was scheduled with id 5, yet the notification is found under NOTIFICATION_ID.
        assertEquals("Race", firedTitle());
        Notification notification = shadowOf(notifications).getNotification(mkrace.NOTIFICATION_ID);
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Race", notification.tickerText);
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        int soundAndLights = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        // Masking checks only sound and lights, so other default bits may also be set.
        assertEquals(soundAndLights, notification.defaults & soundAndLights);
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
        // Sending the content intent must open mkrace, which Robolectric records as a started
        // activity.
        notification.contentIntent.send();
        assertEquals(new ComponentName(app, mkrace.class), started().getComponent());
    }

    @Test
    public void theSameIdReplacesItsAlarm() {
        mkrace activity = launch(null);
        activity._ANDROIDAddLocalNotification("First", "a", 60, 5);
        activity._ANDROIDAddLocalNotification("Second", "b", 120, 5);
        // Both calls use id 5, so the second (120 s) replaces the first instead of adding an
        // alarm. Firing then shows "Second".
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("Second", firedTitle());
    }

    @Test
    public void deletingAnIdCancelsItsAlarmAndShownNotificationOnly() {
        mkrace activity = launch(null);
        activity._ANDROIDAddLocalNotification("Race", "r", 60, mkrace.NOTIFICATION_ID);
        // Firing posts a shown notification. Two alarms are then pending: NOTIFICATION_ID and 7.
        // Deleting must remove the shown notification and the NOTIFICATION_ID alarm and leave id
        // 7, whose firing posts "Other".
        firedTitle();
        activity._ANDROIDAddLocalNotification("Race", "r", 60, mkrace.NOTIFICATION_ID);
        activity._ANDROIDAddLocalNotification("Other", "o", 30, 7);
        activity._ANDROIDDeleteNotifications(mkrace.NOTIFICATION_ID);
        assertNull(shadowOf(notifications).getNotification(mkrace.NOTIFICATION_ID));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("Other", firedTitle());
    }

    @Test
    public void anotherAppStartsByPackageIgnoringCaseElseItsStorePage() {
        resolves(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), "com.other.game");
        mkrace activity = launch(null);
        // Only the lower-case package is registered, so this must match it ignoring case. It must
        // also set FLAG_ACTIVITY_NEW_TASK and no other flag.
        activity._ANDROIDstartApplication("COM.Other.Game");
        Intent start = started();
        assertEquals(new ComponentName("com.other.game", "com.other.game.Main"), start.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, start.getFlags());

        activity._ANDROIDstartApplication("com.missing.game");
        // With checks off, the market intent is recorded even though nothing resolves it. After
        // checks turn on with only the web page resolved, the call falls back to the web URL.
        assertEquals("market://details?id=com.missing.game", started().getDataString());

        shadowOf(app).checkActivities(true);
        resolves(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.missing.game")), "browser");
        activity._ANDROIDstartApplication("com.missing.game");
        assertEquals("https://play.google.com/store/apps/details?id=com.missing.game", started().getDataString());
    }
}
