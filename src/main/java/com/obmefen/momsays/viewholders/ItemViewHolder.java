/*
 * Row holder that finds its completed and complete-undo text views once at construction and leaves
 * all touch handling to whoever binds it.
 */
package com.obmefen.momsays.viewholders;

import android.view.View;
import android.widget.TextView;

import com.obmefen.momsays.R;

public class ItemViewHolder extends RowViewHolder {

	public TextView completedView;
	public TextView completeUndoView;

	public ItemViewHolder(View view) {
		super(view);
		completedView = (TextView) view.findViewById(R.id.textViewItemCompleted);
		completeUndoView = (TextView) view.findViewById(R.id.textViewItemCompleteUndo);
	}


}
