/*
 * Robolectric tests of the contacts screen opened from the task list's drawer. They cover the
 * first-visit tour and drawer, the search that needs Wi-Fi and its threads, exchanges with peers
 * that answer wrongly, pair requests, deleting a stored contact and assigning one a task, the
 * points detail, and sharing by e-mail and NFC. launch() has to run before openContacts(), because
 * it fills the fields that the helpers share. AsyncTask work runs inline and the paused main
 * looper is idled explicitly, so loader results and dialogs exist before each assertion. peer()
 * and cache() build loopback servers and cache entries that the exchange tests feed to
 * ContactCommunicationTask.
 */
package com.obmefen.momsays.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmefen.momsays.AppHost;
import com.obmefen.momsays.R;
import com.obmefen.momsays.ServerUtils;
import com.obmefen.momsays.UserListAdapter;
import com.obmefen.momsays.db.UserTaskTransmit;
import com.obmefen.momsays.db.UtilityTable;
import com.obmefen.momsays.db.dao.MDNSCacheDAO;
import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.db.dao.UserDAO;
import com.obmefen.momsays.services.MDNSCacheService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The contacts screen, opened from the task list's drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactListActivityTest {
    TaskListActivity tasks;
    ActivityController<ContactListActivity> screen;
    ContactListActivity c;
    /**
     * The intent that started the contacts screen, kept so that j12 can hand the screen's result
     * back to the task list through it.
     */
    Intent started;
    /**
     * The primary user's name. It serves as a task owner or assignee and is expected in the share
     * link and the NFC payload.
     */
    String me;

    void launch() {
        AppHost.configure();
        // the loaders' queries run at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The task list activity is the base that the drawer actions open the contacts screen
        // from.
        tasks = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        me = UserDAO.getPrimaryUser(tasks).mUser;
    }

    void openContacts() {
        tasks.navigationView.getMenu().performIdentifierAction(R.id.task_list_drawer_contacts, 0);
        // The drawer only records the start, so the contacts screen is built from the recorded
        // intent, as the platform would do.
        started = shadowOf(tasks).getNextStartedActivity();
        screen = Robolectric.buildActivity(ContactListActivity.class, started).setup();
        c = screen.get();
        // Runs the tasks posted to the main looper without advancing its clock.
        idle(0);
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every message that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets an animation run its course and draws the window once, as the display would. */
    void frame() {
        idle(1000);
        View decor = c.getWindow().getDecorView();
        // Draws into an offscreen bitmap the size of the window, which needs the native graphics
        // mode set on the class.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        idle(0);
    }

    UserDAO contact(String name) {
        UserDAO u = new UserDAO();
        u.mUser = name;
        // Gives each contact a distinct phone id built from its name, for example "phone-Ann".
        u.mPhoneId = "phone-" + name;
        u.insert(tasks);
        return u;
    }

    TaskDAO task(String owner, String assignee, int points) {
        TaskDAO t = new TaskDAO();
        t.mTitle = "Dishes";
        t.mOwner = owner;
        t.mAssignee = assignee;
        // Due and completion dates are both set to now, so the task counts as done today.
        t.mDueDate = t.mCompletionDate = System.currentTimeMillis();
        t.mDuePoints = points;
        t.insert(tasks);
        return t;
    }

    void tapRow(int n) {
        AppHost.tap(c.contactList.getChildAt(n));
        // Half a second lets delayed work from the tap, such as the dialog it opens, run before
        // the next step.
        idle(500);
    }

    AlertDialog dialog(String tag) {
        // The dialog is found by its fragment tag and must be showing, so the button clicks that
        // follow act on a visible dialog.
        Dialog d = ((DialogFragment) c.getFragmentManager().findFragmentByTag(tag)).getDialog();
        assertTrue(d.isShowing());
        return (AlertDialog) d;
    }

    void click(String tag, int button) {
        dialog(tag).getButton(button).performClick();
        idle(0);
    }

    View tourStep() {
        ViewGroup decor = (ViewGroup) c.getWindow().getDecorView();
        // A tour step appears as the decor view's last child. Returning null otherwise lets j8
        // tell that the tour has ended.
        View top = decor.getChildAt(decor.getChildCount() - 1);
        return top instanceof uk.co.deanwild.materialshowcaseview.MaterialShowcaseView ? top : null;
    }

    @Test
    public void j8OpenContacts() throws Exception {
        launch();
        File pic = new File(tasks.getCacheDir(), "me.png");
        // A blank 40x40 PNG in the cache directory becomes the user's picture, which the drawer
        // header must load as a bitmap.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(pic));
        PreferenceManager.getDefaultSharedPreferences(tasks).edit()
                .putString(tasks.getString(R.string.pref_change_name_key), "Mom")
                .putString(tasks.getString(R.string.user_picture_uri_pref_key), Uri.fromFile(pic).toString()).commit();
        openContacts();
        // the first time: ad time set, contacts opened directly
        assertTrue(UtilityTable.getLastAdTime(tasks) > 0);
        // Child 1 shows while there are no contacts; once one is added below, the list in child 0
        // takes over.
        assertEquals(1, c.viewSwitcher.getDisplayedChild());

        // first visit: a help tour of two steps
        for (int n = 0; n < 2; n++) {
            idle(1000);
            ((ViewGroup) ((ViewGroup) tourStep()).getChildAt(0)).getChildAt(1).performClick();
        }
        idle(1000);
        assertEquals(null, tourStep());

        contact("Jane Doe");
        // The new row only shows after an explicit reload plus an idle, because the loader's query
        // runs through the looper.
        c.reloadContacts();
        idle(0);
        assertEquals(0, c.viewSwitcher.getDisplayedChild());
        assertEquals("Jane Doe", ((TextView) c.contactList.getChildAt(0).findViewById(R.id.textViewContactList)).getText().toString());

        shadowOf(c).clickMenuItem(android.R.id.home);
        // frame() lets the drawer animation finish and draws the window, so isDrawerOpen reflects
        // the final state.
        frame();
        assertTrue(c.drawerLayout.isDrawerOpen(Gravity.START));
        assertEquals("Mom", ((TextView) c.headerView.findViewById(R.id.textViewDrawerUserName)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) c.headerView.findViewById(R.id.imageViewDrawerUserPic)).getDrawable()).getBitmap());
        // While the drawer is open, back closes it and leaves the activity running.
        c.onBackPressed();
        frame();
        assertFalse(c.drawerLayout.isDrawerOpen(Gravity.START));
        assertFalse(c.isFinishing());
        // Choosing tasks in the drawer finishes this screen, which returns the user to the task
        // list underneath.
        c.navigationView.getMenu().performIdentifierAction(R.id.task_list_drawer_tasks, 0);
        assertTrue(c.isFinishing());
    }

    @Test
    public void j9SearchNeedsWifi() throws Exception {
        launch();
        openContacts();
        View search = c.findViewById(R.id.action_search_contacts);
        search.performClick();
        // Without Wi-Fi, the search only raises this toast.
        assertEquals("Search requires wifi", ShadowToast.getTextOfLatestToast());

        // Wi-Fi comes up on an accepted network. Nothing multicasts: the mDNS thread of the service
        // configure() created has seen Wi-Fi off and ended, and the services the broadcast asks
        // for stay unrun.
        ReflectionHelpers.<Thread>getField(AppHost.service(MDNSCacheService.class), "mdnsThread").join();
        PreferenceManager.getDefaultSharedPreferences(tasks).edit()
                .putBoolean(tasks.getString(R.string.pref_wifi_promiscuous_switch), true).commit();
        AppHost.connectWifi(true, "HomeNet");
        idle(0);
        search.performClick();
        idle(0);
        Dialog d = c.searchDialog.getDialog();
        assertTrue(d.isShowing());
        // Real time, not looper time, is needed for the dispatch thread to start and be seen
        // alive.
        Thread.sleep(500);
        Thread searching = ContactListActivity.contactSearchDispatchHandler.dispatchThread;
        assertTrue(searching.isAlive());
        // closing the dialog stops the search
        d.cancel();
        idle(0);
        // Join is bounded at 2000 ms so that a thread which does not stop fails the assertion
        // instead of hanging the test.
        searching.join(2000);
        assertFalse(searching.isAlive());
        // leaving the screen ends its search thread
        screen.pause().stop().destroy();
        c.searchThread.join(2000);
        assertFalse(c.searchThread.isAlive());
    }

    /** A peer on this machine that answers each message of the contact exchange with the next object. */
    static MDNSCacheDAO peer(Object... answers) throws Exception {
        // Port 0 picks a free port, bound on loopback with a backlog of one, since only a single
        // connection is served.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = server.accept(); ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream())) {
                // The output header is flushed before the input stream is opened; otherwise both
                // ends would block in the ObjectInputStream constructor, each waiting for the
                // other's header.
                out.flush();
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                for (Object answer : answers) {
                    // Each answer goes out only after one message has been read, so the order of
                    // answers follows the client's messages.
                    in.readObject();
                    out.writeObject(answer);
                    out.flush();
                }
                server.close();
            } catch (Exception e) {
                // Errors are printed, not rethrown, so a client that drops the exchange early does
                // not fail the test from this thread.
                e.printStackTrace();
            }
        }).start();
        // The returned entry points the client at this server's port on 127.0.0.1.
        return cache("msaysd", server.getLocalPort());
    }

    static MDNSCacheDAO cache(String service, int port) {
        MDNSCacheDAO cache = new MDNSCacheDAO();
        // The service name joins the prefix and the port, so cache("msayss", 1) yields "msayss1"
        // on port 1.
        cache.mServiceName = service + port;
        cache.mIPAddress = "127.0.0.1";
        cache.mPort = port;
        return cache;
    }

    @Test
    public void j9ExchangeWithAFaultyPeerEnds() throws Exception {
        launch();
        openContacts();
        WeakReference<ContactListActivity> ref = new WeakReference<>(c);
        // no version, no user, or something else than the user: the exchange ends, the app runs on
        MDNSCacheDAO servers = cache("msayss", 1);
        // Each task runs on the test thread. The test passes only if every run returns without
        // throwing, whatever step the peer breaks.
        new ContactCommunicationTask(peer((Object) null), false, ref).run();
        new ContactCommunicationTask(peer("12", servers, servers, new UserListAdapter.UserListInfo(null)), false, ref).run();
        new ContactCommunicationTask(peer("12", servers, servers, "Ben"), false, ref).run();

        // the search is stopped while its thread hands out a peer it found
        cache("msaysd", 2).insert(c);
        // With the executor shut down, handing a found peer to it fails while the search thread is
        // running.
        ContactListActivity.contactSearchDispatchHandler.executor.shutdownNow();
        Throwable[] died = new Throwable[1];
        Thread searching = new ContactSearchThread(ContactListActivity.contactSearchDispatchHandler);
        // Any throwable that escapes the thread is stored, so a null after the join proves that
        // the interrupt ended it quietly.
        searching.setUncaughtExceptionHandler((thread, e) -> died[0] = e);
        searching.start();
        Thread.sleep(500);
        searching.interrupt();
        searching.join();
        assertNull(died[0]);
    }

    @Test
    public void j10PairRequest() throws Exception {
        launch();
        openContacts();
        // a contact found by the search, as ContactCommunicationTask reports it
        UserDAO found = new UserDAO();
        found.mUser = "Kid";
        found.mPhoneId = "1700000012345";
        // Sent the way a search result is reported; the screen then lists the contact in child 0.
        ContactListActivity.contactListUpdateHandler.obtainMessage(3, found).sendToTarget();
        idle(0);
        assertEquals(0, c.viewSwitcher.getDisplayedChild());
        Looper searchLooper = c.searchThread.getLooper();
        // Pausing the search thread's looper keeps the request queued so that hasMessages can see
        // it. It is unpaused at the end so the queue drains.
        shadowOf(searchLooper).pause();
        tapRow(0);
        click("user", AlertDialog.BUTTON_POSITIVE);
        // handed to the search thread, which would send it to the peer
        assertTrue(ContactListActivity.contactSearchDispatchHandler.hasMessages(4, found));
        shadowOf(searchLooper).unPause();
    }

    @Test
    public void j12StoredContactDialog() throws Exception {
        launch();
        UserDAO ann = contact("Ann");
        contact("Bob");
        TaskDAO t = task(me, "Ann", 2);
        // Links the task to Ann, so deleting her must also mark the task deleted and remove the
        // link.
        UserTaskTransmit.createRowForUserTask(tasks, t.mId, ann.mId);
        openContacts();
        tapRow(0);
        click("user", AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, c.contactAdapter.getItemCount());
        assertEquals("Bob", c.contactAdapter.getContact(0).mUser);
        assertNotNull(TaskDAO.retrieveById(tasks, t.mId).mDeletionDate);
        assertTrue(UserTaskTransmit.getTaskIdsForUser(ann.mId, tasks).isEmpty());

        // Opens the dialog for Bob, now the only row, before the screen is recreated.
        tapRow(0);
        // the dialog is made again when the screen is
        screen.recreate();
        c = screen.get();
        idle(0);
        click("user", AlertDialog.BUTTON_NEUTRAL);
        assertTrue(c.isFinishing());
        // The result is handed to the task list by hand, since the paired activities are not run
        // together here.
        shadowOf(tasks).receiveResult(started, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        idle(0);
        // The task list switches to its edit view (child 1) with Bob already chosen as the
        // assignee.
        assertEquals(1, tasks.viewSwitcher.getDisplayedChild());
        assertEquals("Bob", ((UserDAO) tasks.editFields.userSpinner.getSelectedItem()).mUser);
    }

    @Test
    public void j13PointsDetail() throws Exception {
        launch();
        contact("Ann");
        contact("Bob");
        contact("Cid");
        task("Ann", me, 3);
        task(me, "Bob", 2);
        openContacts();
        // The expected word follows row order: Ann, Bob, Cid; Cid, with no shared task, reads
        // even.
        String[] words = {"ahead", "behind", "even"};
        for (int n = 0; n < 3; n++) {
            c.contactList.getChildAt(n).findViewById(R.id.imageViewContactList).performClick();
            idle(0);
            TextView score = (TextView) dialog("points_detail").findViewById(R.id.textViewScoreSuffix);
            assertTrue(score.getText().toString().contains(words[n]));
            click("points_detail", AlertDialog.BUTTON_POSITIVE);
        }
    }

    @Test
    public void j14ShareByEmail() throws Exception {
        launch();
        openContacts();
        View fab = c.findViewById(R.id.fab_share_contact);
        fab.performClick();
        idle(0);
        // Before the user has a server id, the share button only opens this dialog.
        click("no_server_id_dialog", AlertDialog.BUTTON_POSITIVE);

        UserDAO primary = UserDAO.getPrimaryUser(tasks);
        primary.updatePublicKey(new byte[] {1}, tasks);
        primary.updateServerId(42, tasks);
        // the device has an e-mail app
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.packageName = mail.activityInfo.applicationInfo.packageName = "mail";
        mail.activityInfo.name = "Mail";
        // Registering a resolver for mailto lets the share intent find an e-mail app.
        shadowOf(tasks.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        fab.performClick();
        idle(0);
        click("share_dialog", AlertDialog.BUTTON_POSITIVE);
        Intent sent = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        Spanned body = (Spanned) sent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // The link carries the server id 42 and the name escaped by Uri.encode, so a space, for
        // example, becomes %20.
        assertEquals("http://www.app-launch.example/launch/42/" + Uri.encode(me), body.getSpans(0, body.length(), URLSpan.class)[0].getURL());
    }

    @Test
    public void j15NfcMessage() throws Exception {
        launch();
        // NFC has to be reported before the screen is created so that it registers a push
        // callback.
        shadowOf(tasks.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        openContacts();
        NfcAdapter.CreateNdefMessageCallback beam = shadowOf(NfcAdapter.getDefaultAdapter(c)).getNdefPushMessageCallback();
        // The first record's payload is the serialized primary user.
        byte[] payload = beam.createNdefMessage(null).getRecords()[0].getPayload();
        assertEquals(me, ((UserDAO) ServerUtils.deserialize(payload)).mUser);
        // without NFC the screen still opens
        ShadowNfcAdapter.setNfcHardwareExists(false);
        openContacts();
        assertFalse(c.isFinishing());
    }
}
