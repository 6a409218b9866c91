/*
 * Drives mkrace under Robolectric the way the game's scripts would and prints each effect. It
 * first stores an account and token, then starts the activity through the package's launch intent
 * with an avatar extra, and then calls the _ANDROID methods one after another. After each call,
 * show prints only what is new, using unityLinesShown as the cursor it keeps between calls. The
 * notification step has to fire the alarm and idle the main looper before the notification can be
 * read.
 */
package com.brilevo.mkrace;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The start: does the game's part under Robolectric, the Android host. It launches mkrace as the
 * launcher does, calls each public _ANDROID method as the game's scripts would and prints what came
 * back. It asserts nothing, so the plain test run leaves it out: run it with mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the index of the first "Unity" log line not yet printed. ShadowLog keeps every line
     * of the test, so without this cursor each show would print the earlier lines again.
     */
    private int unityLinesShown = 0;

    @Test
    public void play() {
        // The companion app owns this account and its token.
        AccountManager accounts = AccountManager.get(app);
        Account account = new Account("player", mkrace.ACCOUNT_TYPE);
        // The account is added directly to the shadow, with no authenticator. The game method is
        // expected to look the token up by ACCOUNT_TYPE and ARG_AUTH_TOKEN_TYPE.
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, mkrace.ARG_AUTH_TOKEN_TYPE, "token-1234");

        // This resolves the manifest's MAIN/LAUNCHER activity. If there is none it gives null, and
        // the putExtra below then throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start and resume, so it is fully started
        // before any _ANDROID call.
        mkrace game = Robolectric.buildActivity(mkrace.class, launch.putExtra("AVATAR_ID", "avatar-7")).setup().get();
        System.out.println("started " + game.getComponentName().flattenToShortString()
                + " (" + game.getString(R.string.app_name) + ")");

        System.out.println("_ANDROIDGetCurrentAvaterID() returned " + game._ANDROIDGetCurrentAvaterID());

        game._ANDROIDAcountManagerGetToken("Player", "OnToken");
        // Idling runs anything the call posted to the main thread, so the token line is logged
        // before show reads the log.
        shadowOf(Looper.getMainLooper()).idle();
        show("_ANDROIDAcountManagerGetToken(Player, OnToken)");

        game._ANDROIDAddLocalNotification("Magic race", "Your race is ready", 60, mkrace.NOTIFICATION_ID);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        show("_ANDROIDAddLocalNotification(Magic race, Your race is ready, 60, 888)");
        // The trigger lies about 60 000 ms ahead. The few milliseconds spent since scheduling
        // give, say, 59.998, which rounds to 60.
        System.out.println("  alarm set for " + Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0) + " s from now");
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getNotification(mkrace.NOTIFICATION_ID);
        System.out.println("  alarm fired; notification 888 posted: " + posted.extras.getString(Notification.EXTRA_TITLE)
                + " / " + posted.extras.getString(Notification.EXTRA_TEXT) + " / ticker " + posted.tickerText);

        game._ANDROIDDeleteNotifications(mkrace.NOTIFICATION_ID);
        show("_ANDROIDDeleteNotifications(888)");
        // Only NOTIFICATION_ID was posted, so a working delete prints 0 here.
        System.out.println("  notifications shown: " + shadowOf(notifications).size());

        // checkActivities is off here, so Robolectric records whatever intent gets started, even
        // if nothing could handle it.
        game._ANDROIDAcountManagerOpenFerreroApp();
        show("_ANDROIDAcountManagerOpenFerreroApp()");

        game._ANDROIDstartApplication("com.example.othergame");
        show("_ANDROIDstartApplication(com.example.othergame)");
    }

    /** Prints the call, then what reached Unity and the activities started since the last call. */
    private void show(String call) {
        System.out.println(call);
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
        for (; unityLinesShown < unity.size(); unityLinesShown++) {
            System.out.println("  to Unity: " + unity.get(unityLinesShown).msg);
        }
        // getNextStartedActivity removes the oldest recorded intent and gives null once the queue
        // is empty. That drains exactly the activities started since the last show.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("  started: " + started.getAction() + " " + started.getDataString());
        }
    }
}
