/*
 * Feeds a RecyclerView with purchase rows for InAppPurchaseActivity: items holds PurchaseItem
 * objects, addItem and clearItems change it and notify the view, and RecyclerView calls
 * onCreateViewHolder then onBindViewHolder, which delegate to inflateLine and bindPurchaseLine.
 * Binding picks title and price text by SKU, the description by purchase state and a stored expiry
 * time, and draws the ad-free image for each row.
 */
package com.obmefen.momsays;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obmefen.momsays.activities.InAppPurchaseActivity;
import com.obmefen.momsays.activities.PurchaseItem;
import com.obmefen.momsays.viewholders.PurchaseViewHolder;

import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the in-app purchase items.
 *
 */
@SuppressWarnings("all")
public class PurchaseAdapter extends RecyclerView.Adapter {

    /**
     * Raw list of PurchaseItem objects; bindPurchaseLine casts each element, so anything else
     * added here fails at bind time with a ClassCastException.
     */
    public ArrayList items = new ArrayList();

    /**
     * Supplies the strings, layout inflater, preferences and date formats used while binding.
     */
    InAppPurchaseActivity activity = null;

    public PurchaseAdapter(InAppPurchaseActivity activity) {

        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        return inflateLine(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // The cast holds because onCreateViewHolder only ever returns PurchaseViewHolder
        // instances.
        bindPurchaseLine((PurchaseViewHolder) viewHolder, position);
    }

    /**
     * Inflates the purchase line item.
     * @param parent The ViewGroup for the view.
     * @param viewType The type of view.
     *
     * @return A <code>PurchaseViewHolder</code> containing the purchase line item.
     */
    public PurchaseViewHolder inflateLine(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the row's layout params are resolved.
        View v = LayoutInflater.from(activity).inflate(R.layout.purchase_line_item, parent, false);
        return new PurchaseViewHolder(v, activity);
    }

    /**
     * Initializes the viewholder for the purchase line item.
     *
     * @param holder The <code>PurchaseViewHolder</code> with our view elements.
     * @param position The position of our item in our data set.
     */
    public void bindPurchaseLine(PurchaseViewHolder holder, int position) {

        PurchaseItem purchaseItem = (PurchaseItem) items.get(position);

        // The SKU decides title and price period: with description "$0.99" the monthly SKU shows
        // "$0.99/month", the yearly SKU "$0.99/year", and any other SKU shows the item's own title
        // and description unchanged.
        if (purchaseItem.sku.equals(activity.getString(R.string.no_ad_monthly_sku))) {

            holder.titleView.setText(activity.getString(R.string.no_ad_monthly_title));
            String priceWithPeriod = purchaseItem.description + "/month";
            holder.priceView.setText(priceWithPeriod);
        }
        else if (purchaseItem.sku.equals(activity.getString(R.string.no_ad_yearly_sku))) {

            holder.titleView.setText(activity.getString(R.string.no_ad_yearly_title));
            String priceWithPeriod = purchaseItem.description + "/year";
            holder.priceView.setText(priceWithPeriod);
        }
        else {

            holder.titleView.setText(purchaseItem.title);
            holder.priceView.setText(purchaseItem.description);
        }

        if (purchaseItem.purchased) {

            // The null test must come first because the comparison with 1 unboxes purchaseState;
            // null or any value other than 1 shows no_ad_unsub_desc, and only 1 leads to the
            // expiry text.
            if (purchaseItem.purchaseState  == null ||
                    purchaseItem.purchaseState != 1) {

                holder.descriptionView.setText(activity.getString(R.string.no_ad_unsub_desc));

            }
            else {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // Expiry time in epoch milliseconds from default preferences, 0 when the key is
                // absent; a 0 value means no description text is written for this row.
                Long expiryAsMillis = prefs.getLong(
                        activity.getString(R.string.no_ad_expiry_millis_key), 0);

                if (!expiryAsMillis.equals(0L)) {

                    Date date = new Date(expiryAsMillis);
                    // Date and time follow the device's locale and 12/24-hour settings and are
                    // appended after the no_ad_canceled_description text with spaces between.
                    String dateText = DateFormat.getDateFormat(activity).format(date);
                    String timeText = DateFormat.getTimeFormat(activity).format(date);

                    String displayDate = dateText + " " + timeText;

                    String descriptionString = activity.getString(R.string.no_ad_canceled_description) + " " + displayDate;

                    holder.descriptionView.setText(descriptionString);
                }
            }
        }
        else {

            // Items not yet purchased always show no_ad_sub_desc, whatever their SKU.
            holder.descriptionView.setText(activity.getString(R.string.no_ad_sub_desc));

        }

        // The bitmap is drawn again on every bind rather than kept between rows.
        Bitmap adFreeTextBitmap = NetworkUtils.drawAdFreeBitmap(activity);
        holder.adFreeImage.setImageBitmap(adFreeTextBitmap);
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    /**
     * Adds a <code>PurchaseItem</code> to the end of the list
     * @param item The <code>PurchaseItem</code> to add.
     */
    public void addItem(PurchaseItem item) {

        items.add(item);
        // Notifies only the new last position, for example index 2 after adding to a two-item
        // list, so existing rows are not rebound.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Removes all purchases from the list.
     */
    public void clearItems() {

        items.clear();
        // A full data-set change is signalled because clear removes every position at once.
        notifyDataSetChanged();
    }
}
