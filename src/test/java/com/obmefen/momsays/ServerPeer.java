package com.obmefen.momsays;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obmefen.momsays.db.TaskManager;
import com.obmefen.momsays.db.UserTaskTransmit;
import com.obmefen.momsays.db.dao.UserDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Ben, the other user of ServerJobsTest: a second instance of the app in its own JVM, started by that
 * test with -Dpeer.answer=accept|refuse. Registers, answers Ann's remote pair request (J19) as the
 * to-do dialog does, and once paired completes the to-do Ann gives him (J17). Not matched by
 * surefire's includes.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerPeer {
    @Test
    public void answer() throws Exception {
        Application app = AppHost.app();
        AppHost.configure();
        ServerJobsTest.start("Ben");
        System.out.println("peer registered " + UserDAO.getPrimaryUser(app).mServerId);
        String request = app.getString(R.string.blind_peer_task_title) + " Ann";
        assertTrue(ServerJobsTest.beatUntil(() -> AppHost.task(request) != null));
        if ("accept".equals(System.getProperty("peer.answer"))) {
            TaskManager.completeTask(AppHost.task(request), app);
            sent();
            assertTrue(ServerJobsTest.beatUntil(() -> AppHost.task("Tidy up") != null));
            TaskManager.completeTask(AppHost.task("Tidy up"), app);
        } else {
            TaskManager.deleteTask(AppHost.task(request), app);
        }
        sent();
    }

    /** Heartbeats until the changes for Ann have gone to the server. */
    static void sent() throws Exception {
        assertTrue(ServerJobsTest.beatUntil(() -> UserTaskTransmit.getUsersWithServerChanges(AppHost.app()).isEmpty()));
    }
}
