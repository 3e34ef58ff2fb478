/*
 * Launcher screen that shows one of four task lists or the create form in a two-child
 * ViewSwitcher. onCreate first runs the first-time setup, then builds the toolbar, drawer,
 * recycler, filter spinner and edit form, and only then starts loader 0, whose query URI comes
 * from listType. A spinner pick changes listType, swaps the adapter, the create button and the
 * menu, then restarts the loader, and onLoadFinished sends the cursor to the adapter that matches
 * listType. setupAndShowCreateTask resets and opens the form, the chooser callbacks write into
 * editFields, and SaveTaskClickListener reads it back through validateTitle and
 * createTaskFromEditFields.
 */
package com.obmefen.momsays.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.obmefen.momsays.AdFragment;
import com.obmefen.momsays.CompletedItemAdapter;
import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.InAppUtils;
import com.obmefen.momsays.MainApplication;
import com.obmefen.momsays.NetworkUtils;
import com.obmefen.momsays.R;
import com.obmefen.momsays.TaskListAdapter;
import com.obmefen.momsays.db.DatabaseHelper;
import com.obmefen.momsays.db.ProviderUris;
import com.obmefen.momsays.db.UserManager;
import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.db.dao.UserDAO;
import com.obmefen.momsays.dialogs.DateCallbacks;
import com.obmefen.momsays.dialogs.DatePickerFragment;
import com.obmefen.momsays.dialogs.PointValueCallback;
import com.obmefen.momsays.dialogs.PointsCallbacks;
import com.obmefen.momsays.dialogs.PointsDetailDialog;
import com.obmefen.momsays.dialogs.PointsEntryDialogFragment;
import com.obmefen.momsays.dialogs.RecurrenceCallbacks;
import com.obmefen.momsays.dialogs.TimeCallbacks;
import com.obmefen.momsays.viewholders.DividerItemDecoration;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * The launcher screen: the list of to-dos and, in the same {@link ViewSwitcher}, the form that
 * creates a to-do.
 *
 * The filter spinner in the {@link android.support.v7.widget.Toolbar} picks the list: all open
 * to-dos, those given to me, those I gave, or the history of completed and deleted to-dos, which
 * can be purged from the menu.
 */
public class TaskListActivity extends AppCompatActivity implements
        DateCallbacks,
        TimeCallbacks,
        RecurrenceCallbacks,
        PointValueCallback,
        PointsCallbacks,
        AdapterView.OnItemSelectedListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * One URI per entry of R.array.task_list_filters, in the same order. The last one is the
     * history.
     */
    static final Uri[] LIST_URIS = { ProviderUris.TASK_URI, ProviderUris.TASK_MY_TASKS_URI,
            ProviderUris.TASK_NOT_MY_TASKS_URI, ProviderUris.TASK_COMPLETED_URI };

    /**
     * Index of the history both in LIST_URIS and in the filter entries; the history list uses
     * completedAdapter, hides the create button and gets the purge menu item.
     */
    static final int LIST_TYPE_HISTORY = 3;

    DrawerLayout drawerLayout;
    NavigationView navigationView;
    /**
     * Inflated once in onCreate and refreshed on every resume through
     * ContactListActivity.updateDrawerHeader.
     */
    View headerView;
    Spinner filterSpinner;
    /**
     * Hidden while the history is shown and visible for the other three lists.
     */
    FloatingActionButton createFab;

    /**
     * Child 0 is the list and child 1 is the edit form. SaveTaskClickListener depends on this
     * order.
     */
    ViewSwitcher viewSwitcher;
    /**
     * One recycler for both lists; the adapter is swapped instead of the view.
     */
    RecyclerView taskRecycler;
    TaskListAdapter taskAdapter;
    /**
     * Created once in onCreate, like taskAdapter, and reused across list switches.
     */
    CompletedItemAdapter completedAdapter;

    /**
     * Index into LIST_URIS of the list shown.
     */
    int listType = 0;

    /**
     * Holds the form's views; its adapter and dueDate are set each time the form is opened.
     */
    TaskEditFields editFields;
    /**
     * The form's date and time texts are written with these formats and parsed back with the same
     * ones, so both sides must use the same format.
     */
    DateFormat dateFormat;
    DateFormat timeFormat;

    /**
     * Set when the recurrence or the accrual choice of the form is touched.
     */
    boolean recurChanged = false;

    /**
     * Set once the row showcases are posted, so each bind does not post them again.
     */
    boolean lineItemShowcasePosted = false;

    /**
     * Created on the first loadInterstitialAd call and reused by every later load.
     */
    InterstitialAd interstitialAd = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.log("TaskListActivity", "onCreate");

        // Creates the primary user on the first start. The task queries of the provider need it,
        // so this runs before the loader starts.
        NetworkUtils.firstTimeSetup(this);

        setContentView(R.layout.activity_task_list);
        // the banner, unless the ad-free subscription is active
        if (savedInstanceState == null && !InAppUtils.hasPurchasedAdFree(this)) {
            // Only on a fresh start: after a recreate the fragment manager restores the ad
            // fragment it already holds, so adding it again would show a second banner.
            getFragmentManager().beginTransaction().add(R.id.task_list_ad_fragment, new AdFragment()).commit();
        }

        // The formats follow the device's locale and its 12 or 24 hour setting.
        dateFormat = android.text.format.DateFormat.getDateFormat(this);
        timeFormat = android.text.format.DateFormat.getTimeFormat(this);

        viewSwitcher = (ViewSwitcher) findViewById(R.id.task_list_view_switcher);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.task_list_toolbar);
        // Must run before getSupportActionBar, which returns this toolbar's bar only after the
        // toolbar is set.
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The home button shows a menu icon and opens the drawer in onOptionsItemSelected.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setLogo(R.drawable.logo_launcher);
            // The filter spinner names the list instead of a title.
            actionBar.setDisplayShowTitleEnabled(false);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.task_list_drawer);
        navigationView = (NavigationView) findViewById(R.id.task_list_nav_drawer);
        headerView = navigationView.inflateHeaderView(R.layout.drawer_header);
        // Picks in the drawer are handled by DrawerItemSelectedListener.
        navigationView.setNavigationItemSelectedListener(new DrawerItemSelectedListener(this));

        createFab = (FloatingActionButton) findViewById(R.id.fab_create_task);
        // The button opens the create form through TaskCreateClickListener.
        createFab.setOnClickListener(new TaskCreateClickListener(this));

        taskRecycler = (RecyclerView) findViewById(R.id.task_list_recycler);
        taskRecycler.setLayoutManager(new LinearLayoutManager(this));
        // Draws dividers between the rows of whichever adapter is attached.
        taskRecycler.addItemDecoration(new DividerItemDecoration(this, 1));
        taskAdapter = new TaskListAdapter(this);
        completedAdapter = new CompletedItemAdapter(this);

        // The items-completed notification opens the history.
        if ("list_type_history".equals(getIntent().getStringExtra("extra_list_type"))) {
            // Set before the adapter choice, the spinner selection and the loader below, because
            // all three read listType.
            listType = LIST_TYPE_HISTORY;
        }
        // The invite link of an e-mail share, http://www.app-launch.example/launch/<serverId>/<userName>,
        // asks whether to pair with that user through the server.
        final Uri inviteLink = getIntent().getData();
        if (inviteLink != null) {
            final Bundle pairArgs = new Bundle();
            // Segment 0 is "launch". For example, a link ending in /launch/42/kid gives server id
            // 42 from segment 1 and the name kid from segment 2.
            pairArgs.putInt("server_id", Integer.parseInt(inviteLink.getPathSegments().get(1)));
            pairArgs.putString("user_name", inviteLink.getPathSegments().get(2));
            final DialogFragment pairFrag = new PairServerDialogFragment();
            pairFrag.setArguments(pairArgs);
            pairFrag.show(getFragmentManager(), "pair_server");
        }
        // Makes the same choice onItemSelected makes. It is needed here because the spinner's
        // first callback matches listType and switches nothing.
        taskRecycler.setAdapter(listType == LIST_TYPE_HISTORY ? completedAdapter : taskAdapter);
        createFab.setVisibility(listType == LIST_TYPE_HISTORY ? View.GONE : View.VISIBLE);

        filterSpinner = (Spinner) findViewById(R.id.task_list_filter_spinner);
        final ArrayAdapter filterAdapter = ArrayAdapter.createFromResource(this,
                R.array.task_list_filters, android.R.layout.simple_spinner_item);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(filterAdapter);
        // Selecting listType before the listener is set makes the spinner's first onItemSelected
        // report the current list, which is then ignored.
        filterSpinner.setSelection(listType);
        filterSpinner.setOnItemSelectedListener(this);

        setupEditForm();

        // Loader 0 is the only loader and restartTaskLoader reuses its id. onCreateLoader reads
        // listType at this moment, so the history extra must already be applied.
        getLoaderManager().initLoader(0, null, this);

        loadInterstitialAd();

        // show the filter showcase until it is dismissed once
        if (!NetworkUtils.hasSeenShowcase("SHOWCASE_TODO_FILTER", this)) {
            // Raw list that showShowcaseViews casts back to MaterialShowcaseView.
            final ArrayList views = new ArrayList();
            views.add(new MaterialShowcaseView.Builder(this).setTarget(filterSpinner).setDismissText(R.string.help_dismiss_text)
                    .setContentText(getString(R.string.filter_showcase_text)).setListener(new ShowcaseDismissListener(this)).build());
            showShowcaseViews(views);
        }
    }

    /**
     * Finds the views of the edit form and connects their listeners.
     */
    private void setupEditForm() {
        // Only references are stored here. The spinner adapter, the texts and dueDate are filled
        // later by setupAndShowCreateTask.
        editFields = new TaskEditFields(this);
        editFields.titleEdit = (EditText) findViewById(R.id.task_list_form_title);
        editFields.detailsEdit = (EditText) findViewById(R.id.task_list_form_details);
        editFields.userSpinner = (Spinner) findViewById(R.id.task_list_form_user);
        editFields.dueDateView = (TextView) findViewById(R.id.task_list_form_date);
        editFields.timeText = (TextView) findViewById(R.id.task_list_form_time);
        editFields.pointsView = (TextView) findViewById(R.id.task_list_form_points);
        editFields.repeatView = (TextView) findViewById(R.id.task_list_form_repeat);
        editFields.acruCheckBox = (CheckBox) findViewById(R.id.task_list_form_acru);
        editFields.confirmRadio = (RadioButton) findViewById(R.id.task_list_form_confirm);

        // The date, time, repeat and points texts set through these views are changed by the
        // callback methods below, and each opening of the form resets them.
        editFields.dueDateView.setOnClickListener(new DueDateClickListener(this));
        editFields.timeText.setOnClickListener(new TimeClickListener(this));
        editFields.pointsView.setOnClickListener(new PointsChooserClickListener(this));
        editFields.repeatView.setOnClickListener(new RecurTypeClickListener(this));
        editFields.acruCheckBox.setOnCheckedChangeListener(new AcruCheckedListener(this));
        ((Button) findViewById(R.id.task_list_form_save)).setOnClickListener(new SaveTaskClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.log("TaskListActivity", "onResume");
        // Runs on every resume, not only in onCreate, so the header is current when this screen
        // comes back to the front.
        updateDrawerHeader();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Commits completions still waiting for their undo window.
        taskAdapter.removeCompleted();
    }

    private void updateDrawerHeader() {
        ContactListActivity.updateDrawerHeader(this, navigationView, headerView, R.id.task_list_drawer_tasks);
    }

    @Override
    public void onBackPressed() {
        DebugLog.log("TaskListActivity", "onBackPressed");
        // The order of these checks matters. An open drawer closes first, then an open form goes
        // back to the list, and only the list itself finishes the activity.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else if (viewSwitcher.getDisplayedChild() == 1) {
            // leaves the edit form without saving
            hideKeyboard();
            viewSwitcher.showPrevious();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The history has one menu item, the purge.
        if (listType == LIST_TYPE_HISTORY) {
            // Menu.FIRST is the id onOptionsItemSelected checks for the purge.
            // invalidateOptionsMenu in onItemSelected reruns this method, so the item is added or
            // dropped.
            menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.purge_history);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean retValue;
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            // The home button is the menu icon set in onCreate.
            drawerLayout.openDrawer(Gravity.START);
            retValue = true;
        } else if (id == Menu.FIRST) {
            // The picker answers through onPurgeDateChosen.
            DialogFragment dateFrag = new DatePickerFragment();
            Bundle dateArgs = new Bundle();
            // The picker opens on today's date.
            dateArgs.putSerializable("date", new Date());
            dateArgs.putString("caller_id_arg", "caller_id_history");
            dateFrag.setArguments(dateArgs);
            dateFrag.show(getFragmentManager(), "datepicker");
            retValue = true;
        } else
            retValue = super.onOptionsItemSelected(item);

        return retValue;
    }

    /**
     * A pick in the filter spinner shows that list.
     */
    @Override
    public void onItemSelected(final AdapterView parent, final View view, final int position, final long id) {
        // The spinner also reports the selection already shown, for example position 0 while
        // listType is 0. That case is ignored, so the loader is not restarted for nothing.
        if (position != listType) {
            DebugLog.log("TaskListActivity", "list type: " + position);
            listType = position;
            // The adapter is swapped before the restart, so the cursor that onLoadFinished routes
            // by the new listType lands in the adapter being shown.
            taskRecycler.setAdapter(listType == LIST_TYPE_HISTORY ? completedAdapter : taskAdapter);
            createFab.setVisibility(listType == LIST_TYPE_HISTORY ? View.GONE : View.VISIBLE);
            invalidateOptionsMenu();
            restartTaskLoader();
        }
    }

    @Override
    public void onNothingSelected(final AdapterView parent) {
    }

    /**
     * Builds loader 0 for the current listType. For example, listType 1 queries TASK_MY_TASKS_URI
     * and listType 3 queries TASK_COMPLETED_URI.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The provider picks selection and order from the URI.
        return new CursorLoader(this, LIST_URIS[listType], null, null, null, null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        DebugLog.log("TaskListActivity", "onLoadFinished");
        // Only the adapter for the current list gets the new cursor; the other one is not updated.
        if (listType == LIST_TYPE_HISTORY) {
            completedAdapter.setData(data);
        } else {
            taskAdapter.setData(data);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        DebugLog.log("TaskListActivity", "onLoaderReset");
        // Both are cleared because either may hold a cursor from this loader, and the loader
        // closes its cursor on reset.
        taskAdapter.setData(null);
        completedAdapter.setData(null);
    }

    /**
     * Reloads the shown list with a new query.
     */
    void restartTaskLoader() {
        // restartLoader drops the running query and calls onCreateLoader again, so the new
        // listType's URI is used.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Does the same reload as restartTaskLoader.
     */
    void refreshTasks() {
        restartTaskLoader();
    }

    /**
     * Reloads the list so the headers are grouped again, e.g. after an insert or completions.
     */
    public void rebuildView() {
        restartTaskLoader();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The contact list returns the contact to give a task to.
        if (requestCode == 99 && resultCode == RESULT_OK && data != null) {
            // The extra's key comes from a string resource, so the contact list must put the user
            // under the same key.
            final UserDAO user = (UserDAO) data.getSerializableExtra(getString(R.string.user_dao_extra_name));
            if (user != null) {
                final TaskDAO preset = new TaskDAO();
                // Only the assignee is preset, because setupAndShowCreateTask reads nothing else
                // from the preset.
                preset.mAssignee = user.mUser;
                setupAndShowCreateTask(preset);
            }
        }
    }

    /**
     * Resets the edit form and shows it.
     *
     * @param preset null for an empty task; otherwise its assignee is preselected
     */
    void setupAndShowCreateTask(final TaskDAO preset) {
        final ArrayList users = UserManager.getAllUsers(this);
        // Rebuilt on every opening, so the spinner lists the users stored at that moment.
        editFields.adapter = new UserSpinnerAdapter(this, R.layout.user_spinner_row, users, getLayoutInflater());
        editFields.userSpinner.setAdapter(editFields.adapter);
        if (preset != null && preset.mAssignee != null) {
            // Matches on mUser. With no match the new adapter stays on its first entry, and with
            // several matches the last one wins because the loop does not stop.
            for (int n = 0; n < users.size(); ++n) {
                if (preset.mAssignee.equals(((UserDAO) users.get(n)).mUser)) {
                    editFields.userSpinner.setSelection(n);
                }
            }
        }

        // due at the end of today unless changed
        final Date due = new Date(NetworkUtils.getEndOfDayMillis());
        // The date is kept as text in dueDate, and createTaskFromEditFields parses it back with
        // the same format.
        editFields.dueDate = dateFormat.format(due);
        editFields.dueDateView.setText(editFields.dueDate);
        // Shows the end-of-day time as the default due time.
        editFields.timeText.setText(timeFormat.format(due));
        editFields.titleEdit.setText("");
        editFields.detailsEdit.setText("");
        editFields.pointsView.setText(R.string.no_points);
        editFields.repeatView.setText(R.string.does_not_repeat);
        editFields.acruCheckBox.setChecked(false);
        editFields.confirmRadio.setChecked(false);
        // Cleared with the form, so it reports only changes made since this opening.
        recurChanged = false;

        // Only advances from the list. With two children, showNext on the form would wrap back to
        // the list.
        if (viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.showNext();
        }
        editFields.titleEdit.requestFocus();
    }

    /**
     * A task needs a title. Without one a message is shown and nothing is saved.
     */
    boolean validateTitle() {
        // Trimming makes a title of only spaces count as blank; for example, "   " has length 0
        // after trim.
        if (editFields.titleEdit.getText().toString().trim().length() > 0) {
            return true;
        }
        final DialogFragment dialog = new BlankTitleDialog();
        final Bundle args = new Bundle();
        args.putString("message_key", getString(R.string.title_required));
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "blank_title");
        // False keeps the form open, because SaveTaskClickListener saves only on true.
        return false;
    }

    /**
     * Builds a new task from the edit form: the primary user owns it, the spinner's user is the
     * assignee, and it is due at the form's date and time.
     */
    TaskDAO createTaskFromEditFields() {
        final TaskDAO task = new TaskDAO();
        // Trimmed here in the same way validateTitle checked it.
        task.mTitle = editFields.titleEdit.getText().toString().trim();
        task.mDescription = editFields.detailsEdit.getText().toString();
        task.mOwner = UserDAO.getPrimaryUser(this).mUser;
        task.mAssignee = ((UserDAO) editFields.userSpinner.getSelectedItem()).mUser;
        // The choice is stored as the string "Y" or "N".
        task.mCreatorConfirmYN = editFields.confirmRadio.isChecked() ? "Y" : "N";

        // Index 0 holds the due points and index 1 the overdue points; onPointValueSelected reads
        // them the same way.
        final ArrayList points = NetworkUtils.parsePoints(editFields.pointsView.getText().toString(), this);
        task.mDuePoints = (Integer) points.get(0);
        task.mOverduePoints = (Integer) points.get(1);

        // Starts at the end of today. If the date does not parse, that default stays. If the time
        // does not parse, the parsed date keeps the midnight that a date-only parse gives.
        final Calendar due = new GregorianCalendar();
        due.setTimeInMillis(NetworkUtils.getEndOfDayMillis());
        try {
            due.setTime(dateFormat.parse(editFields.dueDate));
            final Calendar time = new GregorianCalendar();
            time.setTime(timeFormat.parse(editFields.timeText.getText().toString()));
            // Only hour and minute are copied, so seconds stay 0 from the midnight of the parsed
            // date. For example, a date plus a time of 18:30 gives 18:30:00 on that date.
            due.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
            due.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        task.mDueDate = due.getTimeInMillis();
        return task;
    }

    void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in this window supplies the token, so the switcher works whichever child is
        // shown.
        imm.hideSoftInputFromWindow(viewSwitcher.getWindowToken(), 0);
    }

    @Override
    public void onTaskDateChosen(final Date date, final String taskUid) {
        // Kept as text for the same format to parse back when the task is saved.
        editFields.dueDate = dateFormat.format(date);
        editFields.dueDateView.setText(editFields.dueDate);
    }

    /**
     * Deletes completed and deleted tasks from before the date.
     */
    @Override
    public void onPurgeDateChosen(final Date date) {
        DebugLog.log("TaskListActivity", "purge before: " + date);
        // Sent as epoch milliseconds in a string argument. A row is removed if either time is
        // before the date, and a row with both columns NULL never matches, because a comparison
        // with NULL is not true.
        final String before = Long.toString(date.getTime());
        DatabaseHelper.getInstance(this).getWritableDatabase().delete("task",
                "completion_date < ? or delet_date < ?", new String[] { before, before });
        // Reloads the history so the purged rows disappear.
        restartTaskLoader();
    }

    @Override
    public void onTimeChosen(final int hourOfDay, final int minuteOfHour) {
        // The calendar starts at now and only its hour and minute are set. The time format drops
        // the date, and createTaskFromEditFields reads only the hour and minute back.
        final Calendar time = new GregorianCalendar();
        time.set(Calendar.HOUR_OF_DAY, hourOfDay);
        time.set(Calendar.MINUTE, minuteOfHour);
        editFields.timeText.setText(timeFormat.format(time.getTime()));
    }

    @Override
    public void onRecurrenceSelected(final int selection) {
        // The selection indexes R.array.recur_types, so it must stay in step with that array's
        // order.
        editFields.repeatView.setText(getResources().getStringArray(R.array.recur_types)[selection]);
        // Also set by the accrual checkbox listener, and cleared each time the form opens.
        recurChanged = true;
    }

    /**
     * The custom entry opens the entry of due and overdue points.
     */
    @Override
    public void onPointValueSelected(final String pointValue) {
        // The check compares the label text, so the custom entry is recognized by its string.
        if (pointValue.equals(getString(R.string.custom_points))) {
            final ArrayList points = NetworkUtils.parsePoints(editFields.pointsView.getText().toString(), this);
            final DialogFragment pointsFrag = new PointsEntryDialogFragment();
            final Bundle args = new Bundle();
            // The form's current due and overdue points fill the entry dialog in advance.
            args.putIntArray("points_array_key", new int[] { (Integer) points.get(0), (Integer) points.get(1) });
            pointsFrag.setArguments(args);
            pointsFrag.show(getFragmentManager(), "points_entry");
        } else {
            editFields.pointsView.setText(pointValue);
        }
    }

    /**
     * Writes the points in the form NetworkUtils.parsePoints reads back.
     */
    @Override
    public void onPointsChosen(final Integer duePoints, final Integer overduePoints) {
        // For example, 5 and 2 give the due prefix, 5, the overdue prefix and 2 joined into one
        // text.
        editFields.pointsView.setText(getString(R.string.points_due_prefix) + duePoints
                + getString(R.string.points_overdue_prefix) + overduePoints);
    }

    /**
     * Opens the task's view dialog with the title, the details, the whole task and the completable
     * flag as arguments.
     */
    public void onTaskClicked(final TaskDAO task, final int position, final boolean completable) {
        final DialogFragment taskFrag = new TaskViewDialogFragment();
        final Bundle args = new Bundle();
        args.putString("title_key", task.mTitle);
        args.putString("details_key", task.mDescription);
        args.putSerializable("task_dao", task);
        args.putBoolean("task_completable_key", completable);
        taskFrag.setArguments(args);
        taskFrag.show(getFragmentManager(), "task_view");
    }

    public void showPointsDialog(final UserDAO user) {
        // Delegates to PointsDetailDialog with this activity's fragment manager.
        PointsDetailDialog.showDetail(user, getFragmentManager());
    }

    /**
     * Called on every bind of a task row. Posts the row showcases once if any is still unseen.
     */
    public void checkLineItemShowcaseViews(final int position) {
        // The flag is set before posting, so binds during the 500 ms delay post nothing more. It
        // is never cleared, so each activity instance posts at most once.
        if (!lineItemShowcasePosted && (!NetworkUtils.hasSeenShowcase("SHOWCASE_TODO_LINEITEM_USER_PIC", this)
                || !NetworkUtils.hasSeenShowcase("SHOWCASE_TODO_LINEITEM_ARROW", this)
                || !NetworkUtils.hasSeenShowcase("SHOWCASE_TODO_LINEITEM_POINTS", this)
                || !NetworkUtils.hasSeenShowcase("SHOWCASE_TODO_LINEITEM_CHECKBOX", this))) {
            lineItemShowcasePosted = true;
            // delayed so the row is laid out first
            new Handler().postDelayed(new ShowcaseLineItemTask(this, position), 500L);
        }
    }

    /**
     * Shows the built showcases one after another.
     */
    void showShowcaseViews(final ArrayList views) {
        final ShowcaseConfig config = new ShowcaseConfig();
        // 350 ms pass before each showcase of the sequence appears.
        config.setDelay(350L);
        final MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
        sequence.setConfig(config);
        // Each element must be a MaterialShowcaseView, or the cast throws ClassCastException.
        for (Object view : views) {
            sequence.addSequenceItem((MaterialShowcaseView) view);
        }
        sequence.start();
    }

    /**
     * Loads the next interstitial; AdClosedListener calls this after one is closed.
     */
    void loadInterstitialAd() {
        // The ad object, its unit id and its listener are set only once. After that each call only
        // requests a new ad.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            interstitialAd.setAdListener(new AdClosedListener(this));
        }
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Each of these accessors returns this activity itself, in a different type.
     */
    Context getAppContext() {
        return this;
    }

    MainApplication getMainApplication() {
        return (MainApplication) getApplication();
    }

    Activity getActivity() {
        return this;
    }
}
