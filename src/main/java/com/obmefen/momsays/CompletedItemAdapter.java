/*
 * Feeds a RecyclerView with completed tasks. setData copies every cursor row into a TaskDAO list,
 * and getItemCount reports that list's size. The RecyclerView callbacks delegate to
 * createCompletedViewHolder and bindViewHolder, which inflate item_completed and fill in a title
 * plus up to two completion lines. The date and time formats follow the context's locale settings
 * and are fetched once, at construction.
 */
package com.obmefen.momsays;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.viewholders.CompletedTaskViewHolder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CompletedItemAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Raw list whose entries are TaskDAO objects and are cast back on each bind.
     */
    private ArrayList completedTasks;

    private DateFormat dateFormat;
    private DateFormat timeFormat;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCompletedViewHolder(parent, viewType);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        bindViewHolder((CompletedTaskViewHolder)vh, position);
    }
    
    public CompletedItemAdapter(Context context)
    {
        this.context = context;
        completedTasks = new ArrayList();
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    public CompletedTaskViewHolder createCompletedViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.item_completed, parent, false);
        return new CompletedTaskViewHolder(root);
    }

    public void bindViewHolder(CompletedTaskViewHolder holder, int position)
    {
        TaskDAO taskDAO = (TaskDAO)completedTasks.get(position);
        holder.completedTitleView.setText(taskDAO.mTitle);

        // Both a null and a zero assignee time count as "not completed by the assignee", so the
        // line is removed from the layout with GONE.
        if (taskDAO.mAssigneeCompletionDate == null || taskDAO.mAssigneeCompletionDate.equals(0l))
        {
            holder.assigneeDateView.setVisibility(View.GONE);
        }
        else
        {
            Date date = new Date(taskDAO.mAssigneeCompletionDate);
            String dateString = "Completed by " + taskDAO.mAssignee + " on " + dateFormat.format(date) + " at " + timeFormat.format(date);
            holder.assigneeDateView.setVisibility(View.VISIBLE);
            holder.assigneeDateView.setText(dateString);
        }

        // A missing owner completion time is filled with the current time and written back into
        // the DAO, so later rebinds of the same row show the same moment rather than a new one.
        if (taskDAO.mCompletionDate == null) taskDAO.mCompletionDate = System.currentTimeMillis();

        // The owner line is hidden only when it would repeat the assignee's time. With assignee
        // 1000 and owner 1000 it is GONE; with assignee null it is always shown.
        if (taskDAO.mAssigneeCompletionDate == null || !taskDAO.mAssigneeCompletionDate.equals(taskDAO.mCompletionDate))
        {
            Date date = new Date(taskDAO.mCompletionDate);
            holder.ownerDateView.setVisibility(View.VISIBLE);
            String dateString = "Completed by " + taskDAO.mOwner + " on " + dateFormat.format(date) + " at " + timeFormat.format(date);
            holder.ownerDateView.setText(dateString);
        }
        else
        {
            holder.ownerDateView.setVisibility(View.GONE);
        }
    }

	@Override
	public int getItemCount()
	{
		return completedTasks.size();
	}

    /**
     * Clears the list before reading. When the cursor is null, the list stays empty and no notify
     * call is made. The cursor is left positioned after its last row.
     */
    public void setData(Cursor data)
    {
        DebugLog.log("CompletedItemAdapter", "setData");
        completedTasks.clear();
        if (data != null)
        {
            TaskDAO taskDAO;

            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // adds nothing.
            data.moveToFirst();
            while (!data.isAfterLast())
            {
                taskDAO = new TaskDAO();
                TaskDAO.fillTaskFromCursor(taskDAO, data);
                completedTasks.add(taskDAO);
                data.moveToNext();
            }

            notifyDataSetChanged();
        }
    }
}
