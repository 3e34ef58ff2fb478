/*
 * Lists contacts in a RecyclerView, loading them either in bulk from a cursor through setData or
 * one at a time through addContact. Binding builds a circular avatar from the stored thumbnail or
 * a drawn initial, then sets a status text chosen by whether the contact has an id and is pending.
 * A points badge is shown when the balance is non-zero. Taps on connected contacts go through
 * ContactClickListener to the owning ContactListActivity, and the PositionClickListener is handed
 * to every view holder.
 */
package com.obmefen.momsays;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obmefen.momsays.activities.ContactListActivity;
import com.obmefen.momsays.db.TaskManager;
import com.obmefen.momsays.db.dao.UserDAO;
import com.obmefen.momsays.viewholders.ContactViewHolder;
import com.obmefen.momsays.viewholders.PositionClickListener;

import java.util.ArrayList;

public class ContactListAdapter extends RecyclerView.Adapter
{
	Context context;
    ArrayList contacts;
    ContactListActivity activity;
    /**
     * Passed unchanged to each ContactViewHolder at creation.
     */
    PositionClickListener listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContactViewHolder(parent, viewType);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        bindViewHolder((ContactViewHolder)vh, position);
    }
    
    public ContactListAdapter(Context context, ContactListActivity activity, PositionClickListener listener)
    {
        this.listener = listener;
        this.context = context;
        contacts = new ArrayList();
        this.activity = activity;
    }

    public ContactViewHolder createContactViewHolder(ViewGroup parent, int viewType)
    {
        DebugLog.log("ContactListAdapter", "onCreateViewHolder");
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.contact_list_item, parent, false);
        return new ContactViewHolder(root, listener);
    }

    public void bindViewHolder(ContactViewHolder holder, int position)
    {
        DebugLog.log("ContactListAdapter", "onBindViewHolder");
        // The bitmap is chosen first, then resized for the activity, then made circular; that
        // order lets stored thumbnails and drawn initials share the same sizing and cropping.
        UserDAO contact = (UserDAO)contacts.get(position);

        Bitmap userBitmap;
        if (contact.mUserThumbnail != null)
        {
            userBitmap = NetworkUtils.bytesToBitmap(contact.mUserThumbnail);
        }
        else
        {
            userBitmap = NetworkUtils.drawUserInitial(contact, context);
        }
        userBitmap = NetworkUtils.getResizedBitmap(userBitmap, activity);
        userBitmap = NetworkUtils.makeCircular(userBitmap);
        holder.imageView.setImageBitmap(userBitmap);
        holder.imageView.setBackground(null);
        holder.contactNameView.setText(contact.mUser);
        // Saved so the holder's PositionClickListener can report which row was touched.
        holder.position = position;

        // Exactly one of three states applies: no id means a local-only user, pending is checked
        // next, and anything else is connected and gets a tap handler.
        if (contact.mId == null)
        {
            holder.statusView.setText(R.string.local_user_description);
            // Recycled holders may carry a listener from an earlier connected contact.
            // setOnClickListener in the connected branch turns clickability back on.
            holder.imageView.setClickable(false);
        }
        else if (contact.isPending())
        {
            holder.statusView.setText(R.string.pending_user_description);
            holder.imageView.setClickable(false);
        }
        else
        {
            holder.statusView.setText(R.string.connected_user_description);
            holder.imageView.setOnClickListener(new ContactClickListener(this, contact));
        }

        // The points button can be absent from the inflated layout, so it is null-checked.
        if (holder.pointsButton != null)
        {
            int pointsBalance = TaskManager.getPointsBalance(contact, activity);
            if (pointsBalance != 0)
            {
                holder.pointsButton.setVisibility(View.VISIBLE);
                holder.pointsButton.setBackground(null);
                holder.pointsButton.setImageBitmap(NetworkUtils.createNumberBitmap(pointsBalance, true, activity));
            }
            else
            {
                // INVISIBLE rather than GONE keeps the button's space, so row layout does not
                // shift between zero and non-zero balances.
                holder.pointsButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    public int getItemCount()
    {
        DebugLog.log("ContactListAdapter", "getItemCount returns " + contacts.size());
        return contacts.size();
    }

    /**
     * Replaces the whole list. A null cursor empties it without a notify call.
     */
    public void setData(Cursor data)
    {
        DebugLog.log("ContactListAdapter", "setData");
        contacts.clear();
        if (data != null)
        {
            UserDAO contact;

            data.moveToFirst();
            while (!data.isAfterLast())
            {
                contact = new UserDAO();
                UserDAO.fillFromCursor(contact, data);
                contacts.add(contact);
                data.moveToNext();
            }

            notifyDataSetChanged();
        }
    }
    
    /**
     * Appends a contact only if contains reports no match, which depends on UserDAO's equals.
     */
    public void addContact(UserDAO contact)
    {
        DebugLog.log("ContactListAdapter", "addContact " + contact.mUser);

        if (!contacts.contains(contact))
        {
            DebugLog.log("ContactListAdapter", "adding contact to list");
            // The activity hears about the first contact before it is inserted, while the list is
            // still empty.
            if (contacts.size() == 0)
                activity.onFirstContactFound();
            contacts.add(contact);
            DebugLog.log("ContactListAdapter", "calling notifyItemInserted with value: " + (contacts.size()-1));
            // Index of the new last element: with two existing contacts the list grows to three
            // and item 2 is announced.
            notifyItemInserted(contacts.size()-1);
        }
        else
        {
            DebugLog.log("ContactListAdapter", "contact already in list");
        }
    }

    public UserDAO getContact(int position) { return (UserDAO)contacts.get(position); }

}
