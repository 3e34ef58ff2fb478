package com.obmefen.momsays.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base row view holder for recyclerview rows that don't handle gestures.
 */
public abstract class RowViewHolder extends RecyclerView.ViewHolder {


	/**
	 * Adds nothing beyond RecyclerView.ViewHolder; item, header and daily card rows extend it.
	 */
	public RowViewHolder(View view) {
		super(view);
	}

}
