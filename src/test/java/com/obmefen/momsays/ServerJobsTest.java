/*
 * Runs the registration and pairing work against a local server process that one @BeforeClass step
 * starts for the whole class and shares through a static field. Each test configures a fresh app,
 * then drives it with beat, which fires the heartbeat alarm and lets work run until a condition
 * holds. The pairing tests also launch a second JVM running ServerPeer as the other user. They
 * read its log to learn its server id and wait for its exit code to learn whether its own checks
 * passed.
 */
package com.obmefen.momsays;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmefen.momsays.activities.TaskListActivity;
import com.obmefen.momsays.db.RemoteRequestsTable;
import com.obmefen.momsays.db.UtilityTable;
import com.obmefen.momsays.db.dao.UserDAO;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs with the server (J16 to J19) against the stand-in stubs/server/MomSaysServer.java on
 * 127.0.0.1:8000, started once with a fresh store. The other user
 * is a second instance of the app in its own JVM (ServerPeer).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Static because it is started and stopped once per class; the refusal test swaps it for a
     * refusing server and always puts a normal one back.
     */
    static Process server;
    Application app;
    Process peer;
    File peerLog;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    @Before
    public void freshInstall() {
        AppHost.configure();
        app = AppHost.app();
    }

    @After
    public void stopPeer() {
        if (peer != null) {
            peer.destroy();
        }
    }

    /**
     * A heartbeat interval passes: the alarm goes off. The app reads the real clock, so the server
     * sync throttle is told the time has passed too.
     */
    static void beat() {
        // Moves the last-sync time back by more than one sync interval, so the throttle sees
        // enough time as passed. With an interval of 600000 ms, subtracting 600001 makes the next
        // check see at least that much elapsed. Null means no server sync has happened yet and
        // there is nothing to move back.
        if (SyncAlarmReceiver.sLastServerSyncTime != null) {
            SyncAlarmReceiver.sLastServerSyncTime -= SyncAlarmReceiver.sServerSyncInterval + 1;
        }
        AppHost.passTime(SyncAlarmReceiver.sHeartbeatInterval);
    }

    static boolean beatUntil(BooleanSupplier done) throws Exception {
        // At most 60 rounds, each one heartbeat followed by 2000 ms of real running. The result is
        // the condition's final value, so callers assert it instead of timing out.
        for (int n = 0; n < 60 && !done.getAsBoolean(); n++) {
            beat();
            AppHost.run(2000);
        }
        return done.getAsBoolean();
    }

    /** J16: the first start of the app by the given owner, then heartbeats until it is registered. */
    static void start(String owner) throws Exception {
        // Must come before the activity is built, since the first start is what sets up the
        // primary user under this owner.
        AppHost.setOwner(owner);
        Robolectric.buildActivity(TaskListActivity.class).setup();
        assertTrue(beatUntil(() -> UserDAO.getPrimaryUser(AppHost.app()).isRegistered()));
    }

    /**
     * Null until a registration attempt has recorded a status, which the refusal test waits on.
     */
    String status() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.server_registration_status_id), null);
    }

    @Test
    public void registersOnFirstHeartbeat() throws Exception {
        start("Ann");
        UserDAO me = UserDAO.getPrimaryUser(app);
        assertTrue(me.mServerId > 0);
        // The key the server holds for this user must match the device's stored public key byte
        // for byte.
        assertTrue(Arrays.equals(UtilityTable.getPublicKey(app).getEncoded(), me.getPublicKeyBytes()));
        assertEquals("REGISTERED", status());
    }

    @Test
    public void refusedRegistrationIsRecorded() throws Exception {
        server.destroy();
        server.waitFor();
        // The running server is replaced by one started with the refuse flag; the finally block
        // restores a normal one so later tests in the class still reach a server.
        server = AppHost.startServer("-Dmomsays.refuse=true");
        try {
            AppHost.setOwner("Ann");
            Robolectric.buildActivity(TaskListActivity.class).setup();
            assertTrue(beatUntil(() -> status() != null));
            assertEquals("REFUSED", status());
            assertFalse(UserDAO.getPrimaryUser(app).isRegistered());
            // started again before its stop went through, the service tries once more
            ServerUtils$ServerRegisterService service = Robolectric.buildService(ServerUtils$ServerRegisterService.class).create().get();
            // Two starts with start ids 0 and 1 on the same service instance, each waited on for
            // up to 30 s through its register thread, so both attempts finish before the server is
            // swapped back.
            for (int n = 0; n < 2; n++) {
                service.onStartCommand(null, 0, n);
                service.registerThread.join(30000);
            }
        } finally {
            server.destroy();
            server.waitFor();
            server = AppHost.startServer();
        }
    }

    @Test
    public void remotePairAcceptedThenTodoSyncs() throws Exception {
        pair("accept");
        // J17: a to-do for Ben goes up with the next sync, and his completion comes back
        TaskListActivity tasks = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        tasks.findViewById(R.id.fab_create_task).performClick();
        ((TextView) tasks.findViewById(R.id.task_list_form_title)).setText("Tidy up");
        Spinner users = (Spinner) tasks.findViewById(R.id.task_list_form_user);
        // Picks the spinner row whose user name matches the peer; if several rows matched, the
        // last one would stay selected.
        for (int n = 0; n < users.getCount(); n++) {
            if (((UserDAO) users.getItemAtPosition(n)).mUser.equals("Ben")) {
                users.setSelection(n);
            }
        }
        tasks.findViewById(R.id.task_list_form_save).performClick();
        // Waits until the peer's completion of the saved task has come back through the server.
        assertTrue(beatUntil(() -> AppHost.task("Tidy up").mCompletionDate != null));
        peerPassed();
    }

    @Test
    public void remotePairRefused() throws Exception {
        pair("refuse");
        peerPassed();
    }

    /**
     * J18 then J19: Ann opens Ben's invite link and confirms; Ben (the peer) answers the request
     * to-do, and Ann learns his answer.
     */
    void pair(String answer) throws Exception {
        peerLog = File.createTempFile("momsays-peer", ".log");
        peerLog.deleteOnExit();
        // The peer runs on the same test classpath (surefire's, falling back to the JVM's own) and
        // reads its answer from -Dpeer.answer. Its output goes to peerLog, which later serves as
        // the failure message.
        peer = AppHost.startJava(peerLog, "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "-Drobolectric.usePreinstrumentedJars=false",
                "-Dpeer.answer=" + answer, "org.junit.runner.JUnitCore", ServerPeer.class.getName());
        start("Ann");
        // Returns the peer's server id from the line the peer prints once it is registered.
        String ben = AppHost.await(peer, peerLog, "peer registered");
        TaskListActivity tasks = Robolectric.buildActivity(TaskListActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.app-launch.example/launch/" + ben + "/Ben"))).setup().get();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) tasks.getFragmentManager().findFragmentByTag("pair_server")).getDialog();
        dialog.getButton(BUTTON_POSITIVE).performClick();
        // Throws NumberFormatException if the text read after the log marker is not a plain
        // number.
        Integer id = Integer.valueOf(ben);
        // The pair request must be stored locally within 20 s before beats are used to wait for
        // the peer's answer.
        assertTrue(AppHost.runUntil(() -> RemoteRequestsTable.doesRequestExist(app, id), 20000));
        if (answer.equals("accept")) {
            assertTrue(beatUntil(() -> RemoteRequestsTable.isRemoteUserAccepted(app, id)));
            UserDAO user = UserDAO.retrieveByServerIdWithDeleted(app, id);
            assertFalse(user.isPending() || user.isUnknownRemoteUser());
        } else {
            assertTrue(beatUntil(() -> RemoteRequestsTable.hasRequestBeenRefused(app, id)));
            // A refused pairing keeps the peer's user row but marks it deleted, which is why the
            // lookup includes deleted rows.
            assertTrue(UserDAO.retrieveByServerIdWithDeleted(app, id).mDeleted);
        }
    }

    void peerPassed() throws Exception {
        // A non-zero exit means a check in the peer failed; the whole peer log becomes the
        // assertion message.
        assertEquals(new String(Files.readAllBytes(peerLog.toPath())), 0, peer.waitFor());
    }
}
