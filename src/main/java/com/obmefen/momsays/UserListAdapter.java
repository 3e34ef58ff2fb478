/*
 * Shows nearby and paired users as cards in a RecyclerView. Each UserListInfo wraps a UserDAO,
 * plus an endpoint that is non-null while the device is in range. bindViewHolder fills in the
 * name, a picture with a points overlay that opens a points dialog, and in-range text. It then
 * rebuilds the card's dynamic part from the stored pairing record: a status line, plus an unpair
 * button when paired and in range, or a pair button when unpaired and in range. Button taps go to
 * the OnUserListClickListener.
 */
package com.obmefen.momsays;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmefen.momsays.db.TaskManager;
import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.db.dao.UserDAO;
import com.obmefen.momsays.dialogs.PointsDetailDialog;
import com.obmefen.momsays.viewholders.UserListViewHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class UserListAdapter extends RecyclerView.Adapter
{
    /**
     * Log tag, the fully qualified class name.
     */
    static final String TAG = UserListAdapter.class.getName();

    /**
     * Serializable card entry. Identity depends only on the wrapped user's phone id, so two
     * entries for the same phone are treated as equal whatever their endpoints.
     */
    public static class UserListInfo implements Serializable
    {
        private static final long serialVersionUID = -2723093242836543531L;
        
		public InetEndpoint mEndpoint;
        public boolean mIsPeerRequest;
        public UserDAO mUserDAO;
        
        /**
         * mIsPeerRequest keeps Java's default of false.
         */
        public UserListInfo(UserDAO userDAO) {mEndpoint = null; mUserDAO = userDAO;}
        public boolean equals(Object o)
        {
        	if (o == null) return false;
        	if (o instanceof UserListInfo)
        	{
        		UserListInfo otherInfo = (UserListInfo)o;
        		// Equality compares phone id strings and ignores the endpoint and the peer-request
        		// flag.
        		return otherInfo.mUserDAO.mPhoneId.equals(this.mUserDAO.mPhoneId);
        	}
        	return false;
        }
        public int hashCode()
    	{
    		// The phone id is parsed as a long and truncated to int, so equal ids give equal
    		// hashes. For example "4294967297" hashes to 1. A non-numeric id throws
    		// NumberFormatException.
    		return (int) Long.parseLong(this.mUserDAO.mPhoneId);
    	}
    }

    /**
     * Raw list whose entries are UserListInfo objects and are cast on each bind.
     */
    private ArrayList userList = new ArrayList();
    Activity activity;
    Context context;

    /**
     * Callbacks for card-level and button-level actions. The unpair button picks between
     * onUnpairRequest and onDeleteRequest.
     */
    public static interface OnUserListClickListener
    {
        public void onUserListClick(UserListInfo user);
        public void onPairRequestPressed(UserListInfo user);
        public void onUnpairRequest(UserListInfo user);
        public void onDeleteRequest(UserListInfo user);
    }

    /**
     * Handed to every view holder and captured by the pair and unpair button handlers.
     */
    OnUserListClickListener clickListener;

    @Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return createUserViewHolder(parent, viewType);
	}
    
    @Override public void onBindViewHolder(RecyclerView.ViewHolder vh, int position)
    {
        bindViewHolder((UserListViewHolder)vh, position);
    }


    public UserListViewHolder createUserViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.user_card, parent, false);
        return new UserListViewHolder(root, clickListener);
    }

    public void bindViewHolder(final UserListViewHolder holder, int position)
    {
        holder.user = (UserListInfo)userList.get(position);
        holder.nameView.setText(holder.user.mUserDAO.mUser + " " + context.getString(R.string.on) + " " + holder.user.mUserDAO.mPhoneModel);

        // The balance is computed once per bind and drawn onto the picture below.
        int pointsBalance = TaskManager.getPointsBalance(holder.user.mUserDAO, context);

	    Bitmap userPic;
        if (holder.user.mUserDAO.mUserThumbnail != null)
        {
        	DebugLog.log(TAG, "thumbnail exists");
            userPic = NetworkUtils.bytesToBitmap(holder.user.mUserDAO.mUserThumbnail);
        }
        else
        {
        	DebugLog.log(TAG, "thumbnail does not exist");
            userPic = NetworkUtils.drawUserInitial(holder.user.mUserDAO, context);
        }
        
        // The handler reads holder.user when clicked, not when bound, so a recycled holder opens
        // the dialog for the user it currently shows.
        holder.picButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				DebugLog.log(TAG, "onClick");
				
				DialogFragment pointsDetailDialog = new PointsDetailDialog();
				Bundle args = new Bundle();
		        // The whole UserDAO is passed as a serializable argument under this key.
		        args.putSerializable("user_id_key", holder.user.mUserDAO);
		        pointsDetailDialog.setArguments(args);
				pointsDetailDialog.show(activity.getFragmentManager(), "points_detail_dialog");
			}
		});
        
        // The resize happens before the overlay, so the points sign is drawn on the final-size
        // picture.
        userPic = NetworkUtils.getResizedBitmap(userPic, activity);
        holder.picButton.setImageBitmap(NetworkUtils.overlayPointsSign(userPic, pointsBalance, context));

        // an endpoint is present while the user's device is in range
        if (holder.user.mEndpoint != null)
        {
            holder.nearbyView.setText(R.string.in_range);
            holder.nearbyView.setTextColor(context.getResources().getColor(R.color.msays_dark_green));
        }
        else {
            holder.nearbyView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
            holder.nearbyView.setText(R.string.not_in_range);
        }

        // clear out existing subviews (to facilitate state change handling)
        RelativeLayout rl = (RelativeLayout) holder.root.findViewById(R.id.card_layout);
        
        View subview;
        
        subview = rl.findViewById(R.id.buttonSendPairRequest);  // send pair request button
        if (subview != null) rl.removeView(subview);
        subview = rl.findViewById(R.id.buttonUnpair);           // unpair button
        if (subview != null) rl.removeView(subview);
        subview = rl.findViewById(R.id.textViewPairStatus);     // pending status line
        if (subview != null) rl.removeView(subview);
        
        // the user card, if we are already paired (but we may have not received confirmation yet),
        // ...else allow the user to send a pair request
        UserDAO pairedUser = UserDAO.retrieveByDAO(holder.user.mUserDAO, context);
        if (pairedUser != null)
        {
            TextView statusView = createStatusTextView();

            // A deleted record wins over pending and connected, and shows the refusal in red.
            if (pairedUser.mDeleted)
            {
                statusView.setTextColor(context.getResources().getColor(R.color.msays_bright_red));
                statusView.setText("Pair request refused");  // TODO: string resource
            }
            else if (pairedUser.isPending())
            {
                statusView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
                // The pending message depends on whether a pending task exists for this user.
                if (TaskDAO.findPendingTask(pairedUser.mUser, context))
                	statusView.setText(R.string.sync_waiting_approval_message);
                else
                    statusView.setText(R.string.sync_request_sent_message);
            }
            else
            {
                statusView.setTextColor(context.getResources().getColor(R.color.msays_dark_green));
                // With no recorded sync time, a server id means syncing goes through the server;
                // without one, the card waits for a first sync.
                if (pairedUser.mLastSyncTime == null || pairedUser.mLastSyncTime.longValue() == 0)
                {
                    if (pairedUser.mServerId == null)
                    {
                        statusView.setText(context.getString(R.string.waiting_for_first_sync));
                    }
                    else 
                    {
                    	statusView.setText(context.getString(R.string.sync_by_server));
                    }
                }
                else
                {
                    Date lastSyncTime = new Date(pairedUser.mLastSyncTime.longValue());
                    statusView.setText(context.getString(R.string.last_synced) + 
                    		DateFormat.getDateFormat(context).format(lastSyncTime) + " " +
                            DateFormat.getTimeFormat(context).format(lastSyncTime));
                }

                // Unpairing is offered only when the paired user's device is in range.
                if (holder.user.mEndpoint != null)
                {
                	Button unpairButton = createUnpairButton(holder.user);
                    rl.addView(unpairButton, createUnpairLayoutParams());
                }
            }
            rl.addView(statusView, createStatusLayoutParams());
        }
        else if (holder.user.mEndpoint != null)
        {
            // An unpaired user gets a pair button only while in range. Out of range, no dynamic
            // view is added.
            Button pairButton = createPairButton(holder.user);
            RelativeLayout.LayoutParams layoutParams = createPairLayoutParams();
            rl.addView(pairButton, layoutParams);
        }
    }

    private Button createPairButton(final UserListInfo info)
    {
        LayoutInflater li = LayoutInflater.from(context);
        // Inflated with a null parent, so the layout's own params are ignored and the caller
        // supplies them through addView.
        Button pairButton = (Button) li.inflate(R.layout.user_card_button, null, false);
        pairButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                clickListener.onPairRequestPressed(info);
            }
        });
        return pairButton;
    }

    private Button createUnpairButton(final UserListInfo info)
    {
    	LayoutInflater li = LayoutInflater.from(context);
        Button unpairButton = (Button) li.inflate(R.layout.user_card_unpair_button, null, false);
        unpairButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
            	Button unpairButton = (Button)view;
            	String buttonText = unpairButton.getText().toString();
            	// The action depends on the button's label: the "delete" string sends a delete
            	// request, and any other label sends an unpair request.
            	if (buttonText.equals(context.getString(R.string.delete)))
                    clickListener.onDeleteRequest(info);
            	else
            		clickListener.onUnpairRequest(info);
            }
        });
        return unpairButton;
    }

	private RelativeLayout.LayoutParams createUnpairLayoutParams()
	{
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        
        DebugLog.log(TAG, "getUnpair, width/height: " + width + "/" + height);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.userCardTopLineLayout);
        
        // Width is in pixels. At 720 px the button goes below the status line; at 1080 px it sits
        // below the top line.
        if (width < 768)
        	layoutParams.addRule(RelativeLayout.BELOW, R.id.textViewPairStatus);
        else
        	layoutParams.addRule(RelativeLayout.BELOW, R.id.userCardTopLineLayout);

        layoutParams.setMargins(10, 10, 10, 10);
        return layoutParams;
	}


    private RelativeLayout.LayoutParams createPairLayoutParams()
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A value of 0 clears ALIGN_PARENT_BOTTOM rather than setting it.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.userCardTopLineLayout);
        layoutParams.setMargins(10, 10, 10, 10);
        return layoutParams;
    }

    /**
     * The lint suppression covers inflating with a null parent; placement comes from
     * createStatusLayoutParams.
     */
    @SuppressLint("InflateParams")
	private TextView createStatusTextView()
    {
        LayoutInflater li = LayoutInflater.from(context);
        TextView tv = (TextView) li.inflate(R.layout.user_card_textview, null, false);
        return tv;
    }

	private RelativeLayout.LayoutParams createStatusLayoutParams()
	{
        RelativeLayout.LayoutParams status_layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        status_layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        status_layout.addRule(RelativeLayout.BELOW, R.id.userCardTopLineLayout);
        status_layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // The right margin is 0, unlike the button params, because the status text is
        // left-aligned.
        status_layout.setMargins(10, 10, 0, 10);
        return status_layout;
	}

	@Override
	public int getItemCount()
	{
		return userList.size();
	}
}
