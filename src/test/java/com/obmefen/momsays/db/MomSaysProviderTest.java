/*
 * Counts the rows each provider URI returns for a fixed data set. The data is the primary user,
 * made by launching the task list, one contact, and four tasks: mine to me, from the contact, to
 * the contact, and one completed.
 */
package com.obmefen.momsays.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.obmefen.momsays.AppHost;
import com.obmefen.momsays.activities.TaskListActivity;
import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.db.dao.UserDAO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The lists the provider serves to the screens' loaders (J38). */
@RunWith(RobolectricTestRunner.class)
public class MomSaysProviderTest {
    Context app;

    /**
     * Due now; a null completion date leaves the task open.
     */
    void task(String owner, String assignee, Long completed) {
        TaskDAO task = new TaskDAO();
        task.mTitle = "Tidy up";
        task.mDueDate = System.currentTimeMillis();
        task.mOwner = owner;
        task.mAssignee = assignee;
        task.mCompletionDate = completed;
        task.insert(app);
    }

    int count(Uri uri) {
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void queriesByUri() {
        AppHost.configure();
        app = AppHost.app();
        Robolectric.buildActivity(TaskListActivity.class).setup();
        String me = UserDAO.getPrimaryUser(app).mUser;
        UserDAO peer = new UserDAO();
        peer.mUser = "Mom";
        peer.mPhoneId = "1400000000000";
        peer.insert(app);
        task(me, me, null);
        task(peer.mUser, me, null);
        task(me, peer.mUser, null);
        task(me, me, System.currentTimeMillis());

        // Only three of the four tasks come back, without the completed one, which only
        // TASK_COMPLETED_URI returns. Each user URI returns one of the two users.
        assertEquals(3, count(ProviderUris.TASK_URI));
        assertEquals(1, count(ProviderUris.TASK_MY_TASKS_URI));
        assertEquals(1, count(ProviderUris.TASK_NOT_MY_TASKS_URI));
        assertEquals(1, count(ProviderUris.TASK_COMPLETED_URI));
        assertEquals(1, count(ProviderUris.USER_URI));
        assertEquals(1, count(ProviderUris.USER_PAIRED_URI));
        // A URI with an appended id must throw UnsupportedOperationException. If the query returns
        // instead, the AssertionError is not caught by this handler and fails the test.
        try {
            count(Uri.withAppendedPath(ProviderUris.TASK_URI, "7"));
            throw new AssertionError("a single task is not served");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
