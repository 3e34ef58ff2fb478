/*
 * Holds one completed-task row, looking up its title view and its assignee and owner
 * completion-date views once, so the adapter can fill them on each bind without searching the
 * layout again.
 */
package com.obmefen.momsays.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obmefen.momsays.R;

public class CompletedTaskViewHolder extends RecyclerView.ViewHolder {

    public TextView completedTitleView;
    public TextView assigneeDateView;
    public TextView ownerDateView;

    public CompletedTaskViewHolder(View view) {
        super(view);
        completedTitleView = (TextView) view.findViewById(R.id.textViewCompletedTitle);
        assigneeDateView = (TextView) view.findViewById(R.id.textViewAssigneeCompletionDate);
        ownerDateView = (TextView) view.findViewById(R.id.textViewOwnerCompletionDate);
    }

}
