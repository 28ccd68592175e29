/*
 * Drives the rewards flow inside Robolectric: saving a user signs them in, the rules engine
 * services that the app starts are drained and run, and the rewards checker is run by hand. The
 * test then checks the unread count, the notification and the launcher badge before and after the
 * message is listed and opened. Background work is waited for by idling the main looper between
 * short sleeps. The rules engine's queue folder is polled until empty, so pending services must be
 * drained after each step that starts them.
 */
package com.hp.esupplies.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.esupplies.MainActivity;
import com.hp.esupplies.R;
import com.hp.esupplies.TestSupport;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.Application;
import com.hp.esupplies.application.FreshStartApplication;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.messagecenter.fragments.MessageListFragment;
import com.hp.esupplies.rulesengine.RewardsMessagesChecker;
import com.hp.esupplies.rulesengine.service.RulesEngineService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/**
 * Rewards messages, end to end: the alarm's checker polls the rules engine, the loyalty engine
 * gives the reward, the message center lists it, the detail pager opens and marks it read, and the
 * notification and launcher badge follow the unread count.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshStartApplication.class)
public class RewardsMessagesTest extends TestSupport.WebBeforeApp {
    /**
     * The application context, read in start and used for the files folder and the system
     * services.
     */
    private Context app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        Application.activityPaused(); // no screen showing: new messages raise a notification
    }

    /**
     * Each round runs whatever the main looper has queued, then sleeps 10 ms so work on other
     * threads can post back; settle(100) therefore waits at least one second.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The rules engine events started so far, each run through the app's service. */
    private void runStartedRulesEngineEvents() throws InterruptedException {
        Intent started;
        // getNextStartedService consumes each intent, so the loop ends once every started service
        // has been taken; intents for other services are dropped without being run.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (RulesEngineService.class.getName().equals(started.getComponent().getClassName())) {
                // Robolectric does not run started services by itself, so the service is built
                // from the same intent and given one start command.
                Robolectric.buildService(RulesEngineService.class, started).create().startCommand(0, 1);
                File queue = new File(app.getFilesDir(), "rules_engine");
                // Waits while the rules_engine folder is missing or still holds entries, so it
                // stops once the folder exists and is empty, or after 300 rounds of at least 10 ms
                // each.
                for (int i = 0; i < 300 && (queue.list() == null || queue.list().length > 0); i++) {
                    settle(1);
                }
            }
        }
        // Gives work posted by the events time to finish before the caller asserts.
        settle(100);
    }

    private int lastBadge() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Scans from the newest broadcast back, so the latest badge update wins; -1 means no
        // update was sent, or one without a badge_count extra.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    @Test
    public void rewardArrivesIsListedOpensAndIsMarkedRead() throws Exception {
        User ann = new User();
        ann.setUsername("ann");
        ann.setProfileId("p-1");
        ann.setSessionToken("session-ann");
        // saveSync stores the user at once; the services this starts are run next so their work
        // ends before the alarm is read.
        AppServices.i().getUserService().saveSync(ann);
        runStartedRulesEngineEvents();
        // signing in set the alarm that starts the rewards check
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to the intent it was made from, whose component
        // must be the checker service.
        assertEquals(RewardsMessagesChecker.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // The checker is run directly instead of waiting for the alarm; settle lets its poll
        // finish, and the events it started are then run.
        Robolectric.buildService(RewardsMessagesChecker.class, new Intent(app, RewardsMessagesChecker.class)).create().startCommand(0, 1);
        settle(50);
        runStartedRulesEngineEvents();

        // arrived: stored unread, a notification that opens the message center, the badge
        assertEquals(1, Application.sMessagePersister.noUnread());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the helper's fixed ID, and its content intent must
        // carry MainActivity's open-message-center action.
        Notification n = shadowOf(nm).getNotification(MessageNotificationHelper.NOTIFICATION_ID);
        assertNotNull(n);
        assertEquals(MainActivity.ACTION_OPEN_MESSAGE_CENTER, shadowOf(n.contentIntent).getSavedIntent().getAction());
        assertEquals(1, lastBadge());

        // listed in the message center
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The list fragment is hosted in a bare FragmentActivity and committed at once, so its
        // view exists before settle lets it load the stored messages.
        MessageListFragment list = new MessageListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        settle(50);
        ListView listView = (ListView) list.getView().findViewById(R.id.message_list);
        assertEquals(1, listView.getAdapter().getCount());
        // The list is given a size so it can lay out its rows before the item click below.
        listView.layout(0, 0, 480, 800);
        assertEquals("Welcome to Printer Supplies", ((Message) listView.getAdapter().getItem(0)).title());

        // a tap opens the detail pager, which marks the message read
        shadowOf(listView).performItemClick(0);
        // The click starts MessageDetailActivity through the host; Robolectric only records that
        // intent, so it is taken back and used to build the detail screen.
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), open.getComponent().getClassName());
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, open).setup().get();
        settle(100);
        ViewPager pager = (ViewPager) detail.findViewById(R.id.message_view_pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Welcome to Printer Supplies", ((TextView) pager.getChildAt(0).findViewById(R.id.message_title)).getText().toString());
        // Opening the detail must have brought the unread count to 0, sent a badge of 0 and
        // removed the notification.
        assertEquals(0, Application.sMessagePersister.noUnread());
        assertEquals(0, lastBadge());
        assertNull(shadowOf(nm).getNotification(MessageNotificationHelper.NOTIFICATION_ID));
    }
}
