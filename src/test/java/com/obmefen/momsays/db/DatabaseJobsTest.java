/*
 * Checks database behaviour through the DAOs, tables and provider, with no screens. Covers
 * upgrading a version 9 database file, replacing the stored key pair, updating an mDNS cache entry
 * in place, and creating the next instance of a monthly recurrence. Tests that need a user call
 * me(), which configures the host and inserts a user carrying the stored phone id.
 */
package com.obmefen.momsays.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obmefen.momsays.AppHost;
import com.obmefen.momsays.R;
import com.obmefen.momsays.ServerUtils;
import com.obmefen.momsays.db.dao.MDNSCacheDAO;
import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.db.dao.UserDAO;
import java.io.File;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The database's part of the jobs: an installed database upgraded, keys made again, mDNS cache, recurrences. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseJobsTest {
    Context app = AppHost.app();

    void me() {
        AppHost.configure();
        UserDAO me = new UserDAO();
        me.mUser = "Me";
        // Takes the phone id kept in the utility table, so this user matches the device's own id.
        me.mPhoneId = UtilityTable.getPhoneId(app);
        me.insert(app);
    }

    @Test
    public void upgradeFromVersion9KeepsTheContacts() {
        // The old-schema file is written at the path the app opens, before configure opens it.
        File file = app.getDatabasePath("TASK_DB");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_name TEXT, last_sync TEXT, pending_yn TEXT, "
                + "phone_model TEXT, thumbnail BLOB, public_key BLOB, server_id TEXT, phone_id TEXT)");
        old.execSQL("CREATE TABLE utility_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, column_key TEXT, column_value TEXT)");
        old.execSQL("INSERT INTO utility_map (column_key, column_value) VALUES ('phone_id', '1400000000001')");
        // One user carries the stored phone id and one does not. After the upgrade USER_URI
        // returns one row, the same count MomSaysProviderTest gets with an own user plus one
        // contact.
        old.execSQL("INSERT INTO user (user_name, pending_yn, phone_id) VALUES ('Me', 'N', '1400000000001'), ('Mom', 'N', '1400000000002')");
        // Marking the file as version 9 makes the next open run the upgrade from that version.
        old.setVersion(9);
        old.close();

        AppHost.configure();
        Cursor users = app.getContentResolver().query(ProviderUris.USER_URI, null, null, null, null);
        int count = users.getCount();
        users.close();
        assertEquals(1, count);
    }

    @Test
    public void keysMadeAgainReplaceTheOldOnes() throws Exception {
        me();
        ServerUtils.generateNewKeyPair(app);
        // The second pair's modulus must match both stored keys, so the public and private halves
        // are replaced together.
        PublicKey second = ServerUtils.generateNewKeyPair(app);
        assertEquals(((RSAPublicKey) second).getModulus(), ((RSAPublicKey) UtilityTable.getPublicKey(app)).getModulus());
        assertEquals(((RSAPublicKey) second).getModulus(), ((RSAPrivateKey) UtilityTable.getPrivateKey(app)).getModulus());
    }

    @Test
    public void serviceResolvedAgainRefreshesItsContactTime() {
        AppHost.configure();
        // Two passes with one service name, resolved at 1000 and then 2000. The second updates the
        // entry rather than adding one, leaving time 2000 and one device.
        for (long resolved = 1000; resolved <= 2000; resolved += 1000) {
            MDNSCacheDAO cache = new MDNSCacheDAO();
            cache.mServiceName = "msaysd12345";
            cache.mIPAddress = "198.51.100.2";
            cache.mPort = 4000;
            cache.mLastResolvedTime = resolved;
            cache.insertOrUpdate(app);
        }
        assertEquals(Long.valueOf(2000), MdnsCacheTable.findByServiceName("msaysd12345", app).mLastResolvedTime);
        assertEquals(1, MdnsCacheTable.getMsaysDevicesSince(app, null).size());
    }

    @Test
    public void monthlyTaskDueOnThe31stGetsItsNextInstance() throws Exception {
        me();
        TaskDAO task = new TaskDAO();
        task.mTitle = "Pay the rent";
        task.mOwner = task.mAssignee = "Me";
        task.mDueDate = new GregorianCalendar(2026, Calendar.JANUARY, 31, 9, 0).getTimeInMillis();
        task.insert(app);
        RecurrenceManager.saveRecur(null, app.getString(R.string.every_month), true, task, app);

        // Runs on a daemon thread joined for 10 seconds, so a search for the next due day that
        // never ends fails the test instead of hanging the JVM. The instance, id 2, must fall on a
        // 31st.
        Thread next = new Thread(() -> RecurrenceManager.getRecurForTask("1", app).createNextInstance(app));
        next.setDaemon(true);
        next.start();
        next.join(10000);
        assertFalse("still looking for the next due day", next.isAlive());
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(TaskDAO.retrieveById(app, 2).mDueDate);
        assertEquals(31, due.get(Calendar.DAY_OF_MONTH));
    }
}
