/*
 * Checks that a sync bringing in a task from a paired peer posts a notification that opens the
 * task list, and that the same task later arriving completed posts a second notification under id
 * 4. Each step applies the task with applyAsChange under the peer's row id and then calls
 * notifyPending, which turns what the change left pending into notifications.
 */
package com.obmefen.momsays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import com.obmefen.momsays.activities.TaskListActivity;
import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.db.dao.UserDAO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The "changes available" and "items completed" notifications of a sync (J31). */
@RunWith(RobolectricTestRunner.class)
public class NotifyToolsTest {

    @Test
    public void syncedChangesAndCompletionsAreNotified() {
        AppHost.configure();
        Application app = AppHost.app();
        Robolectric.buildActivity(TaskListActivity.class).setup();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        UserDAO peer = new UserDAO();
        peer.mUser = "Dad";
        peer.mPhoneId = "1400000000000";
        peer.insert(app);

        // a task the peer gave me arrives with a sync
        TaskDAO task = new TaskDAO();
        task.mTitle = "Mow the lawn";
        // The assignee is the device's primary user while owner, creator and origin phone are the
        // peer's, so the change arrives as a task handed to this device by the peer.
        task.mAssignee = UserDAO.getPrimaryUser(app).mUser;
        task.mOwner = task.mCreator = peer.mUser;
        task.mOriginPhoneId = peer.mPhoneId;
        task.mCreDate = task.mModDate = 1400000000000L;
        task.mDueDate = System.currentTimeMillis();
        // peer.mId is only set once insert has stored the peer, so the insert above must come
        // first.
        task.applyAsChange(app, peer.mId);
        NotifyTools.notifyPending(app);
        Notification changes = shadowOf(nm).getNotification(0);
        assertEquals(TaskListActivity.class.getName(), shadowOf(changes.contentIntent).getSavedIntent().getComponent().getClassName());
        // Id 4 stays empty while the task is not completed, so only the first notification comes
        // from the first change.
        assertNull(shadowOf(nm).getNotification(4));

        // then comes back completed
        task.mCompletionDate = System.currentTimeMillis();
        // The same task object is applied again with only a completion date added, so the second
        // change differs from the first by completion alone; notifyPending then posts under id 4.
        task.applyAsChange(app, peer.mId);
        NotifyTools.notifyPending(app);
        assertNotNull(shadowOf(nm).getNotification(4));
    }
}
