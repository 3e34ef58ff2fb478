/*
 * Drives the task list screen under Robolectric as a user would. Each test seeds users and tasks
 * through the DAOs, then relaunches or rebuilds the activity. It taps views and dialog buttons,
 * then checks both the shown rows and the stored records. The helpers share three fields: the
 * current activity, the primary user's name and a clock reading taken once per test. The list
 * loads on a background thread, so row and title checks settle first. Dialogs are read only after
 * the main looper has run its queued work.
 */
package com.obmefen.momsays.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obmefen.momsays.AppHost;
import com.obmefen.momsays.NotifyTools;
import com.obmefen.momsays.R;
import com.obmefen.momsays.db.RecurrenceManager;
import com.obmefen.momsays.db.TaskManager;
import com.obmefen.momsays.db.UserManager;
import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.db.dao.UserDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

/** The task list jobs (J1, J13, J20–J23, J25–J29), run from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public class TaskListJobsTest {
    /**
     * The activity under test. Tests reassign it after a relaunch so that row and titles read the
     * new screen, not the old one.
     */
    TaskListActivity a;
    String me;
    /**
     * Read once when the test instance is built. Due times such as now minus 30 minutes stay a
     * fixed distance from it, and the "Late 30 minutes" label relies on little time passing before
     * the list is drawn.
     */
    long now = System.currentTimeMillis();

    @Before
    public void start() {
        // Runs before the first launch, and that launch is what creates the primary user the next
        // lines read.
        AppHost.configure();
        a = launch(null);
        me = UserDAO.getPrimaryUser(a).mUser;
    }

    /**
     * A null intent lets Robolectric build a default launch intent, so this starts the screen as
     * the launcher would; setup carries the activity through to resumed.
     */
    static TaskListActivity launch(Intent intent) {
        return Robolectric.buildActivity(TaskListActivity.class, intent).setup().get();
    }

    /** Lets the loader deliver its cursor (it loads on a background thread). */
    static void settle() throws Exception {
        AppHost.run(300);
    }

    static Dialog dialog() {
        // Running the queued main-looper work first makes sure a dialog whose show was posted is
        // registered. Without it, getLatestDialog could return an earlier dialog or null.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Position 0 is a section header such as "Due Today", so the first task sits at 1. A position
     * that is not laid out gives a null holder, and reading its itemView then throws.
     */
    View row(int position) throws Exception {
        settle();
        return a.taskRecycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Inserts a second, non-pending user, so the assignee spinner and the filters have someone
     * besides me.
     */
    void bob() {
        UserDAO bob = new UserDAO();
        bob.mUser = "Bob";
        bob.mPhoneId = "42";
        bob.setPending(false);
        bob.insert(a);
    }

    /**
     * The due and overdue points both get the same value, and null leaves both empty. Ids count
     * from 1 in insertion order within a test, which the retrieveById calls rely on; the returned
     * DAO can be handed to TaskManager.
     */
    TaskDAO task(String title, String owner, String assignee, long due, Integer points) {
        TaskDAO t = new TaskDAO();
        t.mTitle = title;
        t.mOwner = owner;
        t.mAssignee = assignee;
        t.mDueDate = due;
        t.mCreatorConfirmYN = "N";
        t.mDuePoints = points;
        t.mOverduePoints = points;
        t.insert(a);
        return t;
    }

    /**
     * Each showcase on screen contributes one view carrying the dismiss text, so the list size is
     * the number of help overlays shown, and 0 means none.
     */
    ArrayList<View> showcases(TaskListActivity act) throws Exception {
        AppHost.run(600);
        ArrayList<View> found = new ArrayList<>();
        act.getWindow().getDecorView().findViewsWithText(found, act.getString(R.string.help_dismiss_text), View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /** Sets the shown date picker to today plus days and confirms. */
    void pickDate(int days) {
        // Calendar.add rolls the month and year over: three days after the 30th lands early in the
        // next month, and -1 gives yesterday.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        press(picker, Dialog.BUTTON_POSITIVE);
    }

    /**
     * The date and time pickers are AlertDialog subclasses, so the cast also works for them.
     * Idling afterwards runs the work the click posted.
     */
    static void press(Dialog shown, int button) {
        ((AlertDialog) shown).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tapping the view opens its choice dialog, and the item index follows that dialog's list
     * order.
     */
    void pickItem(View view, int item) {
        view.performClick();
        shadowOf((AlertDialog) dialog()).clickOnItem(item);
    }

    @Test
    public void j1FirstRunCreatesPrimaryUserFromEmptyProfile() {
        assertEquals("No Name", me);
        assertEquals("No Name", ((TextView) a.headerView.findViewById(R.id.textViewDrawerUserName)).getText().toString());
        // A second launch must find the existing user and add none, keeping the count at 1.
        launch(null);
        assertEquals(1, UserManager.getAllUsers(a).size());
    }

    @Test
    public void j20ListGroupedWithRelativeTimesAndFilters() throws Exception {
        bob();
        // 30 * 60000 ms puts this task 30 minutes past due. The next task is due 2 * 86400000 +
        // 60000 ms ahead, two days and one minute, which places it under "Due Soon".
        task("Walk the dog", "Bob", me, now - 30 * 60000, null);
        task("Mow the lawn", me, "Bob", now + 2 * 86400000L + 60000, null);
        a = launch(null);
        assertEquals("Late 30 minutes", ((TextView) row(1).findViewById(R.id.textViewDailyCardItemDue)).getText().toString());
        assertEquals("[Due Today, Walk the dog, Due Soon, Mow the lawn]", titles());
        a.filterSpinner.setSelection(1);
        settle();
        assertEquals("[Due Today, Walk the dog]", titles());
        a.filterSpinner.setSelection(2);
        settle();
        assertEquals("[Due Soon, Mow the lawn]", titles());
    }

    String titles() {
        ArrayList<String> titles = new ArrayList<>();
        for (int n = 0; n < a.taskRecycler.getChildCount(); n++) {
            TextView t = a.taskRecycler.getChildAt(n).findViewById(R.id.textViewDailyCardItemTitle);
            titles.add((t != null ? t : (TextView) a.taskRecycler.getChildAt(n)).getText().toString());
        }
        return titles.toString();
    }

    @Test
    public void j21CreateTaskWithEveryFieldOfTheForm() throws Exception {
        bob();
        // The create button swaps the view switcher to its form, child 1.
        a.findViewById(R.id.fab_create_task).performClick();
        // an empty title saves nothing and keeps the form
        int rows = a.taskAdapter.getItemCount();
        a.findViewById(R.id.task_list_form_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.viewSwitcher.getDisplayedChild());
        assertEquals(rows, a.taskAdapter.getItemCount());
        ((TextView) a.findViewById(R.id.task_list_form_title)).setText("Clean the room");
        ((TextView) a.findViewById(R.id.task_list_form_details)).setText("Under the bed too");
        a.editFields.dueDateView.performClick();
        // The due date is three days ahead, and the 9:30 time is then set on that same due value.
        pickDate(3);
        a.editFields.timeText.performClick();
        TimePickerDialog time = (TimePickerDialog) dialog();
        time.updateTime(9, 30);
        press(time, Dialog.BUTTON_POSITIVE);
        // Item 6 opens the custom points entry, here 7 points on time and 3 overdue.
        pickItem(a.editFields.pointsView, 6); // custom points
        AlertDialog entry = (AlertDialog) dialog();
        ((NumberPicker) entry.findViewById(R.id.numberPickerDue)).setValue(7);
        ((NumberPicker) entry.findViewById(R.id.numberPickerOverdue)).setValue(3);
        press(entry, Dialog.BUTTON_POSITIVE);
        // Item 2 is stored as "Every week", as asserted below; in j27, item 1 is every day.
        pickItem(a.editFields.repeatView, 2);
        a.editFields.acruCheckBox.performClick();
        // Spinner position 1 is Bob, as the stored assignee confirms.
        a.editFields.userSpinner.setSelection(1);
        a.findViewById(R.id.task_list_form_save).performClick();
        settle();

        assertEquals(0, a.viewSwitcher.getDisplayedChild());
        assertTrue(titles().contains("Clean the room"));
        TaskDAO t = TaskDAO.retrieveById(a, 1);
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(t.mDueDate);
        Calendar want = Calendar.getInstance();
        want.add(Calendar.DAY_OF_MONTH, 3);
        // Compares day of year and hour:minute instead of milliseconds, since the pickers set no
        // seconds. Minutes are not zero-padded, so 9:05 would read "9:5".
        assertEquals("Clean the room/Under the bed too/Bob/7/3/" + want.get(Calendar.DAY_OF_YEAR) + " 9:30",
                t.mTitle + "/" + t.mDescription + "/" + t.mAssignee + "/" + t.mDuePoints + "/" + t.mOverduePoints + "/"
                        + due.get(Calendar.DAY_OF_YEAR) + " " + due.get(Calendar.HOUR_OF_DAY) + ":" + due.get(Calendar.MINUTE));
        assertEquals("Every week", RecurrenceManager.getRecurForTask("1", a).type);
        assertTrue(RecurrenceManager.getRecurForTask("1", a).allowAcruYn);
    }

    @Test
    public void j22QuickCompleteCanBeUndoneBeforeTheTimerCommits() throws Exception {
        // Assigned to me and due in one hour, so its row shows the check button. The task is
        // inserted after launch, hence the rebuild.
        task("Wash the dishes", me, me, now + 3600000, null);
        a.rebuildView();
        // Undo is tapped before six seconds of main-looper time pass, so no completion date may be
        // stored.
        row(1).findViewById(R.id.imageButtonDailyCardItemCheck).performClick();
        row(1).findViewById(R.id.textViewItemCompleteUndo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(TaskDAO.retrieveById(a, 1).mCompletionDate);

        // Without undo the completion is written, and the list drops to 0 items, header included.
        row(1).findViewById(R.id.imageButtonDailyCardItemCheck).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        settle();
        assertNotNull(TaskDAO.retrieveById(a, 1).mCompletionDate);
        assertEquals(0, a.taskAdapter.getItemCount());
    }

    @Test
    public void j23TaskDialogCompletesAndDeletesAndRefreshesTheList() throws Exception {
        bob();
        // The rows become: header, Feed the cat, Mow the lawn, header, Wash the dishes. After Feed
        // the cat is completed and the list reloads, position 3 is Wash the dishes.
        task("Feed the cat", me, me, now + 1800000, null);
        task("Mow the lawn", me, "Bob", now + 3600000, null);
        task("Wash the dishes", me, me, now + 2 * 86400000L, null);
        a.rebuildView();
        row(1).performClick();
        press(dialog(), Dialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.todo_completed), ShadowToast.getTextOfLatestToast());
        // after the reload a recycled row must still offer completion of my own task
        row(3).performClick();
        // Deleting marks mDeletionDate rather than removing the record, which the last assertion
        // checks.
        press(dialog(), Dialog.BUTTON_NEGATIVE);
        assertEquals("Todo deleted", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals("[Due Today, Mow the lawn]", titles());
        assertNotNull(TaskDAO.retrieveById(a, 3).mDeletionDate);
    }

    @Test
    public void j25AndJ13PointsFromTheRowBubbleAndAvatar() throws Exception {
        bob();
        // Bob owns this task and assigns it to me for 2 points. The avatar dialog then names Bob
        // as the owner the points come from.
        task("Walk the dog", "Bob", me, now + 3600000, 2);
        a.rebuildView();
        row(1).findViewById(R.id.imageButtonDailyCardItemPoints).performClick();
        assertTrue(((TextView) dialog().findViewById(R.id.textViewDueDescription)).getText().toString()
                .startsWith("You will receive 2 points if this task is completed before "));
        row(1).findViewById(R.id.imageButtonDailyCardUser).performClick();
        assertEquals("points you earned from Bob", ((TextView) dialog().findViewById(R.id.textViewPosSuffix)).getText().toString());
    }

    @Test
    public void j26HistoryFromTheNotificationAndPurge() throws Exception {
        // The deleted task becomes id 1. The notification posted under id 4 carries the history
        // intent, and its saved intent relaunches the screen as a tap would.
        TaskManager.deleteTask(task("Mow the lawn", me, me, now, null), a);
        NotifyTools.markCompletionsAvailable();
        NotifyTools.notifyPending(a);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        a = launch(shadowOf(shadowOf(nm).getNotification(4).contentIntent).getSavedIntent());
        settle();
        // the row of the deleted task, which has no assignee line, is reused for a later completion
        TaskManager.completeTask(task("Wash the dishes", me, me, now, null), a);
        a.refreshTasks();
        settle();
        TextView assigneeLine = a.taskRecycler.getChildAt(0).findViewById(R.id.textViewAssigneeCompletionDate);
        assertEquals(View.VISIBLE, assigneeLine.getVisibility());
        assertTrue(assigneeLine.getText().toString().startsWith("Completed by No Name on "));

        // Purging with tomorrow's date empties the list and removes task 2's record entirely, so
        // retrieveById returns null.
        shadowOf(a).clickMenuItem(Menu.FIRST);
        pickDate(1);
        settle();
        assertEquals(0, a.taskRecycler.getAdapter().getItemCount());
        assertNull(TaskDAO.retrieveById(a, 2));
    }

    @Test
    public void j27NextInstanceOfARecurringTaskWhenDue() throws Exception {
        // Due yesterday, repeating every day, with the accrue box checked.
        a.findViewById(R.id.fab_create_task).performClick();
        ((TextView) a.findViewById(R.id.task_list_form_title)).setText("Feed the fish");
        a.editFields.dueDateView.performClick();
        pickDate(-1);
        pickItem(a.editFields.repeatView, 1); // every day
        a.editFields.acruCheckBox.performClick();
        a.findViewById(R.id.task_list_form_save).performClick();

        // as SyncTimerThread does at the end of its run; once per day
        RecurrenceManager.instantiateDueRecurs(a.getApplicationContext());
        // The first call makes task 2, due after task 1. The second call adds no task 3, and the
        // recurrence records 2 as its latest instance.
        RecurrenceManager.instantiateDueRecurs(a.getApplicationContext());
        TaskDAO next = TaskDAO.retrieveById(a, 2);
        assertEquals("Feed the fish", next.mTitle);
        assertTrue(next.mDueDate > TaskDAO.retrieveById(a, 1).mDueDate);
        assertNull(TaskDAO.retrieveById(a, 3));
        assertEquals(Long.valueOf(2), RecurrenceManager.getRecurForTask("1", a).lastTaskId);
    }

    @Test
    public void j28HelpShownOnceAndResetFromSettings() throws Exception {
        // Dismissing the one showcase on the first run leaves none on the next launch.
        showcases(a).get(0).performClick();
        assertEquals(0, showcases(launch(null)).size());

        a.navigationView.getMenu().performIdentifierAction(R.id.task_list_drawer_settings, 0);
        // The settings screen is built from the intent the drawer started. Its last preference
        // item resets the help, and one showcase shows again.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ListView prefs = settings.settingsFragment.getView().findViewById(android.R.id.list);
        prefs.performItemClick(null, prefs.getCount() - 1, 0);
        assertEquals("Showcase help reset", ShadowToast.getTextOfLatestToast());
        assertEquals(1, showcases(launch(null)).size());
    }

    @Test
    public void j29DrawerOpensScreens() throws Exception {
        // Parallel arrays: the drawer item at index n must start the screen at the same index.
        int[] items = { R.id.task_list_drawer_settings, R.id.task_list_drawer_purchase, R.id.task_list_drawer_wnew };
        Class[] screens = { SettingsActivity.class, InAppPurchaseActivity.class, UpgradeNoticeActivity.class };
        // Kept after the loop so the last intent, What's new, can be built.
        Intent started = null;
        for (int n = 0; n < items.length; n++) {
            a.navigationView.getMenu().performIdentifierAction(items[n], 0);
            started = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[n].getName(), started.getComponent().getClassName());
        }
        // the last, What's new, shows its notice
        Activity notice = Robolectric.buildActivity(UpgradeNoticeActivity.class, started).setup().get();
        // Walks the content frame to its first child, then that child's first child, to reach the
        // page whose first child is the title. A change in layout nesting breaks this.
        ViewGroup page = (ViewGroup) ((ViewGroup) ((ViewGroup) notice.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(notice.getString(R.string.upgrade_notice_title), ((TextView) page.getChildAt(0)).getText().toString());
        a.navigationView.getMenu().performIdentifierAction(R.id.task_list_drawer_help, 0);
        // Help opens an ACTION_VIEW intent rather than a screen of the app.
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }
}
