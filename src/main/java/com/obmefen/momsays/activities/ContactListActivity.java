package com.obmefen.momsays.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.obmefen.momsays.ContactListAdapter;
import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.MainApplication;
import com.obmefen.momsays.NetworkUtils;
import com.obmefen.momsays.R;
import com.obmefen.momsays.ServerUtils;
import com.obmefen.momsays.db.ProviderUris;
import com.obmefen.momsays.db.dao.UserDAO;
import com.obmefen.momsays.dialogs.PairUserDialogFragment;
import com.obmefen.momsays.dialogs.PairWithUserDialogFragment;
import com.obmefen.momsays.dialogs.PointsDetailDialog;
import com.obmefen.momsays.dialogs.SearchingDialogFragment;
import com.obmefen.momsays.viewholders.PositionClickListener;
import com.obmefen.momsays.services.MDNSCacheService;
import com.google.android.gms.analytics.HitBuilders;

/**
 * Activity for viewing the list of users we know about.
 *
 * Tapping an unpaired contact shows a
 * {@link com.obmefen.momsays.dialogs.PairUserDialogFragment}; tapping a paired contact
 * shows a {@link com.obmefen.momsays.dialogs.PairWithUserDialogFragment}.
 *
 * A search can be started from the search icon on the
 * {@link android.support.v7.widget.Toolbar}; it requires wifi.
 */
public class ContactListActivity extends android.support.v7.app.AppCompatActivity implements
        LoaderManager.LoaderCallbacks,
        NfcAdapter.CreateNdefMessageCallback,
        PositionClickListener {

    /**
     * The loader from onCreateLoader is a CursorLoader, so the data is a Cursor or null.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onContactsLoaded(loader, (Cursor) data);
    }

    @Override
    public void onBackPressed() {
        DebugLog.log("ContactListActivity", "onBackPressed");
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawers();
        else
            super.onBackPressed();
    }

    /**
     * {@link Handler} on the main {@link Looper} which is handed to the search handler.
     */
    static ContactListUpdateHandler contactListUpdateHandler;

    /**
     * The {@link Handler} which deals with all searching logic, and lives on our secondary
     * {@link HandlerThread}'s Looper.
     */
    static ContactSearchDispatchHandler contactSearchDispatchHandler = null;

    public Context asContext() {
        return this;
    }

    DrawerLayout drawerLayout;
    ContactListAdapter contactAdapter;
    RecyclerView contactList;
    NavigationView navigationView;
    View headerView;

    /**
     * Reference to the {@link ViewSwitcher} which toggles between the "no users" screen and the
     * list of contacts.
     */
    ViewSwitcher viewSwitcher;

    /**
     * Created on first search and reused for later searches.
     */
    DialogFragment searchDialog = null;

    /**
     * The {@link HandlerThread} whose Looper runs the search {@link Handler}.
     */
    HandlerThread searchThread = null;

    Messenger messenger = null;

    /**
     * {@link ServiceConnection} to {@link MDNSCacheService}.
     */
    ServiceConnection serviceConnection = null;

    /**
     * Flag declaring whether or not {@link MDNSCacheService} is bound to this activity.
     */
    private boolean serviceBound = false;

    /**
     * {@link UserDAO} instance which was last tapped in the list.
     *
     * @see #onPairingFinished(boolean)
     * @see #onPositionClick(int)
     */
    UserDAO selectedUser = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.log("ContactListActivity", "onCreate");
        // set our content view
        setContentView(R.layout.activity_contact_list);

        // Child 0 is the contact list and child 1 is the "No Users" view. onContactsLoaded and
        // onFirstContactFound depend on this order.
        viewSwitcher = (ViewSwitcher) findViewById(R.id.contact_list_view_switcher);

        // configure the toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.contact_list_toolbar);
        DebugLog.log("ContactListActivity", "toolbar child count: "+toolbar.getChildCount());

        // Only logs; it has no effect on the toolbar.
        for (int n = 0; n < toolbar.getChildCount(); ++n) {
            View v = toolbar.getChildAt(n);
            if (v != null) {
                DebugLog.log("ContactListActivity", "child of toolbar index/type: " +
                        n + "/" + v.getClass().getName());
            }
            else {
                DebugLog.log("ContactListActivity", "child index is null: " + n);
            }
        }

        setSupportActionBar(toolbar);
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setLogo(R.drawable.logo_launcher);
        }

        // set up our drawer layout.
        drawerLayout = (DrawerLayout) findViewById(R.id.contact_list_drawer);
        navigationView = (NavigationView) findViewById(R.id.contact_list_nav_drawer);
        // Inflated once here. updateDrawerHeader refills it on every resume.
        headerView = navigationView.inflateHeaderView(R.layout.drawer_header);

        navigationView.setNavigationItemSelectedListener(
                new ContactDrawerItemListener(this));

        final FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab_share_contact);
        fab.setOnClickListener(new ContactFabClickListener(this));

        // set up the adapter and recycler for contacts.
        contactList = (RecyclerView) findViewById(R.id.contact_list_recycler);
        contactList.setLayoutManager(new LinearLayoutManager(this));
        contactAdapter = new ContactListAdapter(this, this, this);
        contactList.setAdapter(contactAdapter);

        // start up our loader.
        getLoaderManager().initLoader(0, null, this);

        // beam our user to a phone held against this one, where the device has NFC
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            nfcAdapter.setNdefPushMessageCallback(this, this);
        }

        // start the search thread and its handlers if necessary
        if (searchThread == null) {
            searchThread = new HandlerThread("msays.contact_search_thread");
            searchThread.start();
            // The update handler runs on the main looper so it can touch views. The dispatch
            // handler runs on the search thread so search work stays off the UI thread.
            contactListUpdateHandler = new ContactListUpdateHandler(Looper.getMainLooper(), this);
            contactSearchDispatchHandler = new ContactSearchDispatchHandler(searchThread.getLooper(),
                    contactListUpdateHandler, this);
        }

        // start showcase sequence if it hasn't been seen yet
        if (!NetworkUtils.hasSeenShowcase("SHOWCASE_CONTACT_SCREEN_SEQUENCE", this)) {
            // Marked seen before the tour is posted, so the tour is shown only once.
            NetworkUtils.markShowcaseSeen("SHOWCASE_CONTACT_SCREEN_SEQUENCE", this);
            new Handler().postDelayed(new ShowHelpTourRunnable(this, fab), 500L);
        }

    }

    final Activity asActivity() {
        return this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.log("ContactListActivity", "onResume");

        // Runs on every resume so name or picture changes made elsewhere show up on return.
        updateDrawerHeader();

        // Google Analytics data gathering
        MainApplication application = (MainApplication) getApplication();
        application.getTracker().setScreenName(getString(R.string.ga_screen_all_users));
        application.getTracker().send(new HitBuilders.ScreenViewBuilder().build());

    }

    private void updateDrawerHeader() {
        updateDrawerHeader(this, navigationView, headerView, R.id.task_list_drawer_contacts);
    }

    /**
     * Checks the screen's own drawer item and shows the user's picture and name in the header;
     * TaskListActivity's drawer uses it too.
     */
    static void updateDrawerHeader(Context context, NavigationView navigationView, View headerView, int checkedItemId) {

        navigationView.getMenu().findItem(checkedItemId).setChecked(true);

        final ImageView ivIcon = (ImageView) headerView.findViewById(R.id.imageViewDrawerUserPic);
        final TextView tvUserName = (TextView) headerView.findViewById(R.id.textViewDrawerUserName);

        Bitmap userBitmap = null;
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String userPicUri = sharedPreferences.getString(context.getString(R.string.user_picture_uri_pref_key), "none");

        // "none" is the default when no picture is set. The icon then gets a null bitmap.
        if (!userPicUri.equals("none")) {
            userBitmap = NetworkUtils.scaleTo140(NetworkUtils.loadBitmapFromUri(userPicUri, context));
        }

        // Only a non-null bitmap is made circular; null is passed straight through.
        ivIcon.setImageBitmap(userBitmap != null ? NetworkUtils.makeCircular(userBitmap) : userBitmap);
        tvUserName.setText(sharedPreferences.getString(context.getString(R.string.pref_change_name_key), "No Name"));

    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.log("ContactListActivity", "onStart");

        // A new connection is made on each start. onStop unbinds it only if the bind succeeded.
        serviceConnection = new MessengerServiceConnection(this);

        // bind to MDNSCacheService
        DebugLog.log("ContactListActivity", "call bindService");
        // Holds the bindService result so onStop never unbinds a connection that failed to bind.
        serviceBound = this.bindService(
                new Intent(this, MDNSCacheService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.log("ContactListActivity", "onStop");

        // unbind from MDNSCacheService if necessary
        if (serviceBound) {
            DebugLog.log("ContactListActivity", "call unbindService");
            this.unbindService(serviceConnection);
        }
        else {
            DebugLog.log("ContactListActivity", "not calling unbind");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the search, then ends the search thread once the stop has been handled.
        contactSearchDispatchHandler.sendEmptyMessage(2);
        contactSearchDispatchHandler.post(new Runnable() {
            @Override
            public void run() {
                searchThread.quit();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        DebugLog.log("ContactListActivity", "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_contact_list, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search_contacts);
        if (menuItem != null) {
            boolean hasView = menuItem.getActionView() != null;
            if (menuItem.getItemId() ==
                    R.id.action_search_contacts) {
                if (findViewById(R.id.action_search_contacts) != null) {
                    DebugLog.log("ContactListActivity", "found view for menu item search contacts");
                }
                else {
                    DebugLog.log("ContactListActivity", "no view for menu item search contacts");
                }
            }
            DebugLog.log("ContactListActivity", "menuitem title/hasView: "+menuItem.getTitle()+"/"+hasView);
        }
        DebugLog.log("ContactListActivity", "toolbar child count: "+
                ((Toolbar) findViewById(R.id.contact_list_toolbar)).getChildCount());
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean retValue;
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            drawerLayout.openDrawer(Gravity.START);
            retValue = true;
        } else if (id == R.id.action_search_contacts) {
            if (findViewById(R.id.action_search_contacts) != null) {
                DebugLog.log("ContactListActivity", "in onOptionsItemSelected, found view for menu item");
            }
            else {
                DebugLog.log("ContactListActivity", "in onOptionsItemSelected, no view for menu item");
            }
            // Without wifi, only a toast is shown and no search message is sent.
            if (NetworkUtils.isWifiUp(this, (MainApplication) getApplication())) {
                if (searchDialog == null)
                    searchDialog = new SearchingDialogFragment();

                // The dialog is shown before the search message is queued to the search thread.
                searchDialog.show(getFragmentManager(), "ContactSearchDialogFragment");
                // message codes are handled by ContactSearchDispatchHandler
                contactSearchDispatchHandler.sendEmptyMessage(1);
            } else {
                Toast.makeText(this, "Search requires wifi",Toast.LENGTH_LONG).show();
            }

            // The search item is consumed whether or not wifi was up.
            retValue = true;
        } else
            retValue = super.onOptionsItemSelected(item);

        return retValue;
    }

    @Override
    public Loader onCreateLoader(final int id, final Bundle args) {
        // Loads every row and column of the user table, unfiltered and unsorted.
        return new CursorLoader(this, ProviderUris.USER_URI, null,
                null, null, null);
    }

    /**
     * Hands the loaded contacts to the adapter and toggles between the list and the
     * "No Users" view.
     *
     * @param loader the loader that finished
     * @param data   the loaded contacts, may be null
     */
    public void onContactsLoaded(final Loader loader, final Cursor data) {
        DebugLog.log("ContactListActivity", "onLoadFinished");
        contactAdapter.setData(data);

        // The switch flips only when its current child disagrees with the data, so a repeated load
        // never toggles twice.
        if (viewSwitcher.getDisplayedChild() == 0) {
            // looking at the userDAO list -- switch to the "No Users" view if we have no
            // data.
            if (data == null || data.getCount() == 0)
                viewSwitcher.showNext();
        } else {
            // looking at the "No Users" view -- switch back to list if we have data.
            if (data != null && data.getCount() > 0)
                viewSwitcher.showPrevious();
        }
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        DebugLog.log("ContactListActivity", "onLoaderReset");
        // Drops the adapter's cursor when the loader resets, so the adapter stops using it.
        contactAdapter.setData(null);
    }

    @Override
    public void onPositionClick(final int position) {
        final UserDAO selectedContact = contactAdapter.getContact(position);
        DebugLog.log("ContactListActivity", "clicked userDAO for user: " + selectedContact.mUser);

        // record the selected userDAO for returning at a later date
        selectedUser = selectedContact;

        // A null id marks a contact that has not been paired yet.
        boolean isUnpairedUser = selectedContact.mId == null;

        if (isUnpairedUser) {
            DebugLog.log("ContactListActivity", "unpaired user");
            DialogFragment pairDialog = new PairUserDialogFragment();
            Bundle args = new Bundle();
            args.putString("user_key", selectedContact.mUser);
            // Uses the stored thumbnail, decoded, resized and made circular, or a drawn initial
            // when there is none.
            args.putParcelable("bitmap_key",
                    selectedContact.mUserThumbnail != null ?
                            NetworkUtils.makeCircular(NetworkUtils.getResizedBitmap(
                                    NetworkUtils.bytesToBitmap(selectedContact.mUserThumbnail), this)) :
                            NetworkUtils.drawUserInitial(selectedContact, this));

            pairDialog.setArguments(args);
            pairDialog.show(getFragmentManager(), "user");
        } else {
            DebugLog.log("ContactListActivity", "paired user");
            DialogFragment pairDialog = new PairWithUserDialogFragment(this);
            Bundle args = new Bundle();
            args.putString("user_key", selectedContact.mUser);
            args.putParcelable("bitmap_key",
                    selectedContact.mUserThumbnail != null ?
                            NetworkUtils.makeCircular(NetworkUtils.getResizedBitmap(
                                    NetworkUtils.bytesToBitmap(selectedContact.mUserThumbnail), this)) :
                            NetworkUtils.drawUserInitial(selectedContact, this));

            // Only the paired dialog gets the full DAO, which its delete and unpair buttons act
            // on.
            args.putSerializable("user_dao_key", selectedContact);

            pairDialog.setArguments(args);
            pairDialog.show(getFragmentManager(), "user");
        }

    }

    public void stopContactSearch() {
        // The message code is handled by ContactSearchDispatchHandler.
        contactSearchDispatchHandler.sendEmptyMessage(2);
    }

    /**
     * Switches back to the list when the search finds the first contact.
     */
    public void onFirstContactFound() {
        DebugLog.log("ContactListActivity", "foundFirstContact, displayed child: "+viewSwitcher.getDisplayedChild());
        // Only leaves the "No Users" view. It does nothing if the list is already shown.
        if (viewSwitcher.getDisplayedChild() == 1) {
            viewSwitcher.showPrevious();
        }
    }

    /**
     * Called when the user has decided whether to pair with the selected user. If so, the
     * selected user is passed on to the {@link ContactSearchDispatchHandler}.
     *
     * @param pairingConsummated whether or not the user wants to continue and pair
     */
    public void onPairingFinished(final boolean pairingConsummated) {
        if (pairingConsummated) {
            // The message captures the user before the field is cleared below, so clearing does
            // not affect it.
            contactSearchDispatchHandler.obtainMessage(
                    4,
                    selectedUser).sendToTarget();
        }
        // Cleared whether or not pairing went ahead, so a later call can't reuse a stale
        // selection.
        selectedUser = null;
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        DebugLog.log("ContactListActivity", "createNdefMessage");
        // One external-type record whose payload is the serialized primary user of this device.
        return new NdefMessage(
                /* one external-type record */
            new NdefRecord[] { NdefRecord.createExternal(
                    /* domain and type */
                    "application/com.obmefen.momsays", "UserDAO",
                    /* our payload */
                    ServerUtils.serialize(UserDAO.getPrimaryUser(this)))
            }
        );
    }

    public void showPointsDetail(final UserDAO contact) {
        PointsDetailDialog.showDetail(contact, getFragmentManager());
    }

    /**
     * Returns the given {@link UserDAO} instance to the calling activity and finishes.
     *
     * @param user the user to return
     */
    public void returnUser(final UserDAO user) {
        final Intent intent = new Intent();
        // The extra name comes from a string resource, so the receiving side must read the same
        // key.
        intent.putExtra(getString(R.string.user_dao_extra_name), user);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Sends an Analytics event for a pair request.
     */
    final void sendPairRequestEvent() {
        ((MainApplication) getApplication()).getTracker().send(
                new HitBuilders.EventBuilder(
                        getString(R.string.ga_category_success),
                        "Pair Request"
                ).build()
        );
    }

    /**
     * Reloads the list of contacts via a new query to the initial {@link Loader}.
     */
    public void reloadContacts() {
        // Uses the same id 0 as initLoader. This requery runs onLoadFinished again with fresh
        // data.
        getLoaderManager().restartLoader(0, null, this);
    }

    final void addFoundContact(final UserDAO contact) {
        // Updates only the adapter; the loader's data is not requeried.
        contactAdapter.addContact(contact);
    }
}
