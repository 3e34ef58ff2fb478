/*
 * RecyclerView adapter listing stored Wi-Fi access points, each row showing the network name and a
 * checkbox for its accepted flag. The list is read from the table once in the constructor, so
 * later table changes appear only after a new adapter is built. RecyclerView calls the overrides,
 * which hand off to createWifiApViewHolder and bindViewHolder.
 */
package com.obmefen.momsays.activities;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.R;
import com.obmefen.momsays.db.WifiApTable;
import com.obmefen.momsays.db.dao.WifiApDao;
import com.obmefen.momsays.viewholders.WifiApViewHolder;

import java.util.ArrayList;

class WifiAPListAdapter extends RecyclerView.Adapter {
     final WifiAPListActivity owner;

    Context context;
    WifiAPListActivity activity;
    ArrayList items;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return createWifiApViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // The cast holds because createWifiApViewHolder is the only source of holders for this
            // adapter.
            bindViewHolder((WifiApViewHolder) holder, position);
        }

        WifiAPListAdapter(WifiAPListActivity owner, WifiAPListActivity activity) {
            this.owner = owner;
            DebugLog.log("WifiAPListAdapter", "ctor");
            this.context = activity;
            this.activity = activity;
            // This snapshot backs both getItemCount and binding.
            this.items = WifiApTable.getAllWifiAps(this.context);
            DebugLog.log("WifiAPListAdapter", "leave ctor");
        }

        public WifiApViewHolder createWifiApViewHolder(final ViewGroup parent, final int viewType) {
            DebugLog.log("WifiAPListAdapter", "onCreateViewHolder");
            View view;
            // Inflated with attachToRoot false, since RecyclerView attaches the view itself.
            view = LayoutInflater.from(context).inflate(R.layout.item_wifi_ap, parent, false);

            return new WifiApViewHolder(view, activity);
        }

        public void bindViewHolder(final WifiApViewHolder holder, final int position) {
            DebugLog.log("WifiAPListAdapter", "onBindViewHolder" + ", position: " + position);
            final WifiApDao dao = (WifiApDao)items.get(position);

            // A null ssid or accept flag leaves that view as it was, which on a recycled holder is
            // the value from the row it showed before.
            if (null != dao.ssid) {
                holder.nameView.setText(dao.ssid);
            }

            if (null != dao.getAcceptYn()) {
                // getAcceptYn is unboxed here, so the null check above is what keeps this from
                // throwing.
                holder.checkBox.setChecked(dao.getAcceptYn());
            }

        }

        @Override
        public int getItemCount() {
            DebugLog.log("WifiAPListAdapter", "getItemCount, returning: " + items.size());
            return items.size();
        }
    }
