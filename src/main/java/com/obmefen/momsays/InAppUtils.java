/*
 * Decides whether ads should be hidden, reading subscription data from default SharedPreferences.
 * The user is ad-free during a fixed promotion if a shared-via-server key exists. Otherwise a
 * purchase SKU must be stored, and its stored expiry, last-check time and state are weighed
 * against an interval set by the SKU. Several paths start ServerUtils$GetSubscriptionExpiryService
 * to refresh the expiry, and a stored state of 1 wipes the purchase keys. isEnabled returns true
 * for any context.
 */
package com.obmefen.momsays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class InAppUtils
{
    /**
     * Returns true when ads should be hidden. It may start a background service or commit
     * preference removals as side effects, so it is not a pure query.
     */
    @SuppressLint("CommitPrefEdits")
    public static boolean hasPurchasedAdFree(Context context)
    {
         final String TAG = "InAppUtils";
         DebugLog.log(TAG, "hasPurchasedAdFree");

         SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
         long noAdExpiryMillis = preferences.getLong(context.getString(R.string.no_ad_expiry_millis_key), 0l);
         long noAdLastCheckTime = preferences.getLong(context.getString(R.string.no_ad_last_check_time_key), 0l);

        String monthlySku = context.getString(R.string.no_ad_monthly_sku);
        String annualSku = context.getString(R.string.no_ad_yearly_sku);
        // Stays 0 for an SKU matching neither known value, so every "within interval" test below
        // passes only when the difference is zero or negative.
        long threshold = 0l;

         DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
         DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

         // users who have shared a task via the server are ad-free until the end of 2015
         if (preferences.contains(context.getString(R.string.shared_task_via_server_key)))
         {
            DebugLog.log(TAG, "user has shared task via server");

            // Only year, month, day, hour and minute are set. Seconds and milliseconds keep the
            // current clock's values.
            GregorianCalendar endDate = new GregorianCalendar();
            endDate.set(Calendar.YEAR, 2015);
            endDate.set(Calendar.MONTH, Calendar.DECEMBER);
            endDate.set(Calendar.DAY_OF_MONTH, 31);
            endDate.set(Calendar.HOUR_OF_DAY, 23);
            endDate.set(Calendar.MINUTE, 59);

            DateFormat df = DateFormat.getDateTimeInstance();
            DebugLog.log(TAG, "end date for ad free promotion: " + df.format(endDate.getTime()));

            if (System.currentTimeMillis() < endDate.getTimeInMillis())
            {
                return true;
            }
        }

         if (preferences.contains(context.getString(R.string.no_ad_purchase_sku_key)))
         {
             String sku = preferences.getString(context.getString(R.string.no_ad_purchase_sku_key), "no sku");

             if (sku.equals(monthlySku))
             {
                 // The long literal keeps the product out of int range: 31 × 86,400,000 =
                 // 2,678,400,000, which is above Integer.MAX_VALUE.
                 threshold = 31 * 86400000L;
                 DebugLog.log(TAG, "sku is monthly, set interval to 31 * 86400000");
             }
             else if (sku.equals(annualSku))
             {
                 // 365 × 86,400,000 = 31,536,000,000 ms.
                 threshold = 365 * 86400000L;
                 DebugLog.log(TAG, "sku is yearly, set interval to 365 * 86400000");
             }
             else
             {
                 DebugLog.log(TAG, "sku didn't match either available sku");
             }
             long noAdPurchaseTime = preferences.getLong(context.getString(R.string.no_ad_purchase_time_key), 0l);
             Date purchaseTime = new Date(noAdPurchaseTime);
             DebugLog.log(TAG, "user has purchased no ad subscription: " +
                    preferences.getString(context.getString(R.string.no_ad_purchase_sku_key), "no sku"));
             DebugLog.log(TAG, "no ad purchase time: " + dateFormat.format(purchaseTime) + "::" + timeFormat.format(purchaseTime));

             Date noAdExpiryDate = new Date(noAdExpiryMillis);
             Date noAdLastCheckDate = new Date(noAdLastCheckTime);

             // Defaults to 99 when no state is stored. Only the value 1 is handled specially
             // below.
             int noAdState = preferences.getInt(context.getString(R.string.no_ad_purchase_state_key), 99);

             DebugLog.log(TAG, "no ad expiry: " + dateFormat.format(noAdExpiryDate) + "::" + timeFormat.format(noAdExpiryDate));
             DebugLog.log(TAG, "last attempt: " + dateFormat.format(noAdLastCheckDate) + "::" + timeFormat.format(noAdLastCheckDate));
             DebugLog.log(TAG, "no ad purchase state: " + noAdState);

             long now = System.currentTimeMillis();

             // A stored expiry in the future wins outright, regardless of state or interval.
             if (noAdExpiryMillis > now)
             {
                 DebugLog.log(TAG, "subscription has not expired");
                 return true;
             }
             else
             {
                 DebugLog.log(TAG, "subscription has expired");

                 // no expiry date stored yet: request it from the server
                 if (noAdExpiryMillis == 0l)
                 {
                     DebugLog.log(TAG, "noAdExpiryMillis is zero");
                     context.startService(new Intent(context, ServerUtils$GetSubscriptionExpiryService.class));

                     // never checked the expiry date: allow ad free while the purchase is within the interval
                     if (noAdLastCheckTime == 0l)
                     {
                         // Example: a monthly purchase 10 days ago gives 864,000,000 ≤
                         // 2,678,400,000, which is true. With an unknown SKU, threshold 0 makes
                         // this false unless the purchase time is now or later.
                         return (now - noAdPurchaseTime <= threshold);
                     }
                     else
                     {
                         // Either a recent expiry check or a recent purchase, each measured
                         // against one SKU interval, keeps the user ad-free.
                         if (now - noAdLastCheckTime <= threshold ||
                            now - noAdPurchaseTime <= threshold)
                         {
                             return true;
                         }
                         else
                             return false;
                     }
                 }
                 else
                 {
                     DebugLog.log(TAG, "noAdExpiryMillis is not zero");
                     // State 1 removes the SKU, state, purchase time, expiry and token keys, so
                     // later calls take the "not purchased" branch. The last-check time is kept.
                     // commit writes synchronously.
                     if (noAdState == 1)
                     {
                         DebugLog.log(TAG, "state is cancelled");
                         preferences.edit()
                                 .remove(context.getString(R.string.no_ad_purchase_sku_key))
                                 .remove(context.getString(R.string.no_ad_purchase_state_key))
                                 .remove(context.getString(R.string.no_ad_purchase_time_key))
                                 .remove(context.getString(R.string.no_ad_expiry_millis_key))
                                 .remove(context.getString(R.string.no_ad_purchase_token_key)).commit();
                         return false;
                     }
                     else
                     {
                         DebugLog.log(TAG, "state is not cancelled");
                         // Example: a monthly SKU that expired 40 days ago exceeds 31 days, so the
                         // answer is false even though a refresh is requested.
                         if (now - noAdExpiryMillis > threshold)
                         {
                             DebugLog.log(TAG, "subscription expired for more than sku interval");
                             Date now2 = new Date(now);
                             DebugLog.log(TAG, "now: " + dateFormat.format(now2) + "::" + timeFormat.format(now2));
                             Date expire = new Date(noAdExpiryMillis);
                             DebugLog.log(TAG, "expire date: " + dateFormat.format(expire) + "::" + timeFormat.format(expire));
                             DebugLog.log(TAG, "sku interval in days: " + threshold / 86400000L);
                             // sku has likely expired
                             context.startService(new Intent(context, ServerUtils$GetSubscriptionExpiryService.class));
                             return false;
                         }
                         else
                         {
                             context.startService(new Intent(context, ServerUtils$GetSubscriptionExpiryService.class));
                             DebugLog.log(TAG, "expired for less than skuInterval");
                            // A last check made before the stored expiry means the expiry has not
                            // been re-checked since it passed, so the user keeps ad-free status
                            // until the refresh lands.
                            if (noAdLastCheckTime < noAdExpiryMillis)
                            {
                                DebugLog.log(TAG, "we haven't checked since expiry");
                                return true;
                            }
                            else
                            {
                                 // After a post-expiry check, ad-free status lasts one SKU
                                 // interval from that check.
                                 boolean rv = now - noAdLastCheckTime <= threshold;
                                 DebugLog.log(TAG, "return " + rv);
                                 return rv;
                            }
                         }
                     }
                 }
             }
         }
         else
         {
             DebugLog.log(TAG, "user has not purchased no ad subscription");
             return false;
         }
    } // end hasPurchasedAdFree

    /**
     * Returns true for any context; it reads no state.
     */
    public static boolean isEnabled(Context context) 
    { 
    	return true; 
    }

}
