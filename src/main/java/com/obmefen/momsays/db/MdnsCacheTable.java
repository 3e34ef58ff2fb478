/*
 * Keeps a local cache of discovered network services in mdns_cache, one row per service name with
 * address, port and a numeric modification date. Reads go through getModifiedSince, whose results
 * the service-name filters narrow in memory. saveAll merges an incoming batch row by row, keeping
 * the newer date and never caching this device's own sync and discovery services.
 * getDefaultServices builds those two entries from UtilityTable instead.
 */
package com.obmefen.momsays.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.NetworkUtils;
import com.obmefen.momsays.db.dao.MDNSCacheDAO;
import com.obmefen.momsays.db.dao.UserDAO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

public class MdnsCacheTable {

	public final static String TAG = MdnsCacheTable.class.getName();

	/**
	 * Filled once by the static block below. DatabaseHelper executes it in onCreate and when
	 * upgrading from versions below 4.
	 */
	public static String CREATE_TABLE_SQL;
	static {
		StringBuilder b = new StringBuilder();

		b.append("CREATE TABLE mdns_cache (");
		b.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
		b.append("service_name TEXT, ");
		b.append("ip_address TEXT, ");
		b.append("port TEXT, ");
		b.append("mod_date TEXT, ");
		b.append("last_contact_time TEXT");
		b.append(");");

		CREATE_TABLE_SQL = b.toString();
	}

	public static Semaphore semaphore = new Semaphore(1);


	/**
	 * A null modDateTime leaves the selection and its arguments null, so every row is returned;
	 * otherwise only rows whose mod_date compares greater than the value come back. An empty table
	 * gives an empty list, because moveToFirst then leaves the cursor after the last row.
	 */
	public static ArrayList getModifiedSince(Context context, Long modDateTime){

		ArrayList result = new ArrayList();

		String whereArgs = null;
		String[] argsArray = null;

		if (modDateTime != null){

			whereArgs = "mod_date" + " > ?";
			argsArray = new String[]{ modDateTime.toString() };
		}

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();



		Cursor cursor = db.query("mdns_cache",
								 null,
								 whereArgs,
								 argsArray,
								 null,
								 null,
								 null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()){

			MDNSCacheDAO dao = new MDNSCacheDAO();
			dao.fillFromCursor(cursor);
			result.add(dao);

			cursor.moveToNext();
		}
		cursor.close();

		return result;
	}

	public static ArrayList getMsaysServicesSince(Context context, Long modDateTime){

		return filterByServiceName(context, "msayss", modDateTime);
	}

	public static ArrayList getMsaysDevicesSince(Context context, Long modDateTime){

		return filterByServiceName(context, "msaysd", modDateTime);
	}

	private static ArrayList filterByServiceName(Context context, String nameFilter, Long modDateTime){

		ArrayList result = new ArrayList();

		ArrayList source = getModifiedSince(context, modDateTime);

		for (Object entry : source){

			MDNSCacheDAO dao = (MDNSCacheDAO)entry;

			// This is a substring match, so "msaysd" keeps a name such as "msaysd12345" wherever
			// the text appears in it.
			if (dao.mServiceName.contains(nameFilter)){

				result.add(dao);
			}
		}

		return result;
	}

	public static void deleteByServiceName(Context context, String serviceName){

		String where = "service_name" + " = ?";
		String[] args = new String[]{ serviceName };

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.delete("mdns_cache", where, args);
	}

	public static void deleteAll(Context context){

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.delete("mdns_cache", null, null);
	}

	/**
	 * Entries with a null name are skipped. A name already cached is rewritten unless both dates
	 * are set and the incoming one is not newer: incoming 5 against stored 7 is skipped, incoming
	 * 9 is written, and a missing date on either side always writes. A new name is inserted unless
	 * it equals one of this device's own service names.
	 */
	public static void saveAll(ArrayList modified, Context context){

		Iterator iter = modified.iterator();
		while (iter.hasNext()){

			MDNSCacheDAO dao = (MDNSCacheDAO)iter.next();

			if (dao.mServiceName != null){

				MDNSCacheDAO existingDao = findByServiceName(dao.mServiceName, context);

				if (existingDao != null){

					// Skip only when both dates are known and the incoming one is not newer.
					if (!((dao.mModDate != null) && (existingDao.mModDate != null) &&
						(dao.mModDate <= existingDao.mModDate))){

						dao.insertOrUpdate(context);
					}
				}
				else{

					if (!dao.mServiceName.equals(UtilityTable.getDiscoveryServiceName(context)) &&
						!dao.mServiceName.equals(UtilityTable.getSyncServiceName(context))){

						dao.insertOrUpdate(context);
					}
				}
			}
		}
	}	

	public static MDNSCacheDAO findByUserPhone(UserDAO user, Context context){

		MDNSCacheDAO dao = null;

		if ((user != null) && (user.mPhoneId != null) && (user.mPhoneId.length() != 0)){

			// A device's service name is "msaysd" plus the last five characters of its phone id,
			// so "98765432" maps to "msaysd65432". The id must be at least five characters long,
			// or substring throws.
			String serviceName = "msaysd" + user.mPhoneId.substring(user.mPhoneId.length() - 5);

			dao = findByServiceName(serviceName, context);
		}

		return dao;
	}

	/**
	 * Returns the first row with exactly this name, or null when none matches.
	 */
	public static MDNSCacheDAO findByServiceName(String serviceName, Context context){

		DebugLog.log(MdnsCacheTable.TAG, "retrieveByName: " + serviceName);

		MDNSCacheDAO dao = null;

		String where = "service_name" + " = ?";
		String[] whereArgs = new String[] { serviceName };

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = db.query("mdns_cache", null, where, whereArgs, null, null, null);

		cursor.moveToFirst();

		if (!cursor.isAfterLast()){

			dao = new MDNSCacheDAO();

			dao.fillFromCursor(cursor);
		}

		cursor.close();

		return dao;
	}

	/**
	 * Builds two entries for this device, sync first and then discovery, both using the IPv4
	 * address fetched once. They are only returned and are not written to the table.
	 */
	public static ArrayList getDefaultServices(Context context){

		ArrayList list = new ArrayList();

		MDNSCacheDAO dao = new MDNSCacheDAO();
		dao.mServiceName = UtilityTable.getSyncServiceName(context);
		dao.mIPAddress = NetworkUtils.getIpv4Address();
		dao.mPort = UtilityTable.getSyncPort(context);
		list.add(dao);

		MDNSCacheDAO discoveryDao = new MDNSCacheDAO();
		discoveryDao.mServiceName = UtilityTable.getDiscoveryServiceName(context);
		discoveryDao.mIPAddress = dao.mIPAddress;
		discoveryDao.mPort = UtilityTable.getDiscoveryPort(context);
		list.add(discoveryDao);

		return list;
	}
}
