package com.obmefen.momsays.activities;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.obmefen.momsays.AppHost;
import com.obmefen.momsays.NetworkUtils;
import com.obmefen.momsays.NotifyTools;
import com.obmefen.momsays.R;
import com.obmefen.momsays.SyncAlarmReceiver;
import com.obmefen.momsays.db.DatabaseHelper;
import com.obmefen.momsays.db.MdnsCacheTable;
import com.obmefen.momsays.db.UserTaskTransmit;
import com.obmefen.momsays.db.dao.MDNSCacheDAO;
import com.obmefen.momsays.db.dao.UserDAO;
import com.obmefen.momsays.viewholders.ContactViewHolder;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Two instances of the app on one Wi-Fi: J5, J6, J9, J10, J11, and J7 once paired. Each case runs
 * in two JVMs at once, -Dpeer=a (Ann: searches, asks to pair, gives a to-do) and -Dpeer=b (Ben:
 * answers), each with -Dwifi=on in its own network namespace made by .ci/peers, so mDNS never
 * leaves the machine. Not matched by surefire's includes: .ci/peers runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPeers {
    static final boolean ANN = "a".equals(System.getProperty("peer"));
    static final long WAIT = 90000;
    Application app;

    @Test
    public void pairAcceptedThenTodoSyncs() throws Exception {
        TaskListActivity tasks = pair(true);
        if (ANN) {
            // J7: a to-do for Ben reaches him, and his completion comes back
            tasks.findViewById(R.id.fab_create_task).performClick();
            ((TextView) tasks.findViewById(R.id.task_list_form_title)).setText("Tidy up");
            for (int n = 0; n < tasks.editFields.adapter.getCount(); n++) {
                if (((UserDAO) tasks.editFields.adapter.getItem(n)).mUser.equals("Ben")) {
                    tasks.editFields.userSpinner.setSelection(n);
                }
            }
            tasks.findViewById(R.id.task_list_form_save).performClick();
            assertTrue(AppHost.runUntil(() -> AppHost.task("Tidy up").mCompletionDate != null, WAIT));
        } else {
            assertTrue(AppHost.runUntil(() -> AppHost.task("Tidy up") != null, WAIT));
            answer("Tidy up", BUTTON_POSITIVE);
        }
    }

    @Test
    public void pairRefused() throws Exception {
        pair(false);
    }

    /** Both start on Wi-Fi and find each other; Ann asks Ben to pair, and he answers the approval to-do. */
    TaskListActivity pair(boolean accept) throws Exception {
        // mDNS only on the namespaces' test network, never on the machine's own interfaces
        assertTrue(NetworkUtils.getIpv4Address().startsWith("198.51.100."));
        app = AppHost.app();
        AppHost.setOwner(ANN ? "Ann" : "Ben");
        // the host creates the bound MDNSCacheService first, as Android does on bind
        AppHost.configure();
        TaskListActivity tasks = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        // the app asks whether to sync on HomeNet, and the user taps Allow
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHost.runUntil(() -> shadowOf(nm).getNotification(NotifyTools.NOTIFICATION_ID_WIFIAP) != null, WAIT));
        AppHost.run(1000);
        shadowOf(nm).getNotification(NotifyTools.NOTIFICATION_ID_WIFIAP).actions[0].actionIntent.send();
        AppHost.startNext();
        // the next heartbeat starts the servers (J5)
        AppHost.passTime(SyncAlarmReceiver.sHeartbeatInterval);
        // J5 there, J6 here: both servers of the other instance are in the mDNS cache
        assertTrue(AppHost.runUntil(() -> MdnsCacheTable.getMsaysDevicesSince(app, null).size() == 1
                && MdnsCacheTable.getMsaysServicesSince(app, null).size() == 1, WAIT));
        if (ANN) {
            // someone connects to Ben's servers and leaves at once: they go on answering
            for (Object server : MdnsCacheTable.getModifiedSince(app, null)) {
                new Socket(((MDNSCacheDAO) server).mIPAddress, ((MDNSCacheDAO) server).mPort).close();
            }
            // J9: the contact search finds Ben
            tasks.navigationView.getMenu().performIdentifierAction(R.id.task_list_drawer_contacts, 0);
            ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class,
                    shadowOf(tasks).getNextStartedActivity()).setup().get();
            shadowOf(contacts).clickMenuItem(R.id.action_search_contacts);
            assertTrue(AppHost.runUntil(() -> contacts.contactAdapter.getItemCount() == 1, WAIT));
            assertEquals("Ben", contacts.contactAdapter.getContact(0).mUser);
            assertNull(contacts.contactAdapter.getContact(0).mId);
            // J10: asking him to pair stores him as pending
            ((ContactViewHolder) contacts.contactList.findViewHolderForAdapterPosition(0)).onTap();
            AppHost.step();
            ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
            assertTrue(AppHost.runUntil(() -> peer() != null, WAIT));
            assertTrue(peer().isPending());
            // J11: his answer comes with his next sync
            assertTrue(AppHost.runUntil(() -> accept ? !peer().isPending() : peer().mDeleted, WAIT));
        } else {
            // J10: Ann's request made her a pending contact and an approval to-do
            String title = app.getString(R.string.peer_task_title) + " Ann";
            assertTrue(AppHost.runUntil(() -> AppHost.task(title) != null, WAIT));
            assertTrue(peer().isPending());
            // J11: completing the to-do accepts her, deleting it refuses her
            answer(title, accept ? BUTTON_POSITIVE : BUTTON_NEGATIVE);
            assertEquals(accept, !peer().isPending() && !peer().mDeleted);
        }
        return tasks;
    }

    /** Opens the app, taps the to-do and answers its dialog; then waits until Ann took the change. */
    void answer(String title, int button) throws Exception {
        TaskListActivity tasks = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        View[] row = new View[1];
        assertTrue(AppHost.runUntil(() -> {
            for (int n = 0; n < tasks.taskRecycler.getChildCount(); n++) {
                TextView text = tasks.taskRecycler.getChildAt(n).findViewById(R.id.textViewDailyCardItemTitle);
                if (text != null && text.getText().toString().equals(title)) {
                    row[0] = tasks.taskRecycler.getChildAt(n);
                }
            }
            return row[0] != null;
        }, WAIT));
        AppHost.run(1000);
        row[0].performClick();
        AppHost.step();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppHost.step();
        UserDAO ann = peer();
        assertTrue(AppHost.runUntil(() -> UserTaskTransmit.getTaskIdsForUser(ann.mId, app).isEmpty(), WAIT));
    }

    /** The other instance's user here, the latest row if there are several. */
    UserDAO peer() {
        Cursor cursor = DatabaseHelper.getInstance(app).getReadableDatabase().query("user", null,
                "user_name = ?", new String[] { ANN ? "Ben" : "Ann" }, null, null, "_id desc");
        UserDAO user = null;
        if (cursor.moveToFirst()) {
            user = new UserDAO();
            UserDAO.fillFromCursor(user, cursor);
        }
        cursor.close();
        return user;
    }
}
