/*
 * Backs the task list RecyclerView with one mixed list holding header strings, TaskDAO rows, and
 * TaskHolder rows that wait to be committed as completed. setData loads tasks from a cursor,
 * groupWithHeaders inserts the due headers, and getItemViewType maps each entry's class to a
 * RowType for binding. Tapping a check button swaps a task for a TaskHolder. Binding such a row
 * restarts one shared CompletionTimer, which commits every pending holder when it fires unless an
 * undo has swapped the task back first.
 */
package com.obmefen.momsays;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obmefen.momsays.activities.TaskListActivity;
import com.obmefen.momsays.db.TaskManager;
import com.obmefen.momsays.db.UserManager;
import com.obmefen.momsays.db.UserTaskTransmit;
import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.db.dao.TaskRecurDao;
import com.obmefen.momsays.db.dao.UserDAO;
import com.obmefen.momsays.viewholders.DailyCardViewHolder;
import com.obmefen.momsays.viewholders.HeaderViewHolder;
import com.obmefen.momsays.viewholders.ItemViewHolder;
import com.obmefen.momsays.viewholders.RowViewHolder;

import java.util.ArrayList;

public class TaskListAdapter extends RecyclerView.Adapter<RowViewHolder> {


    /**
     * Entries are String headers, TaskDAO tasks, or TaskHolder pending completions; any other type
     * makes getItemViewType throw.
     */
    ArrayList<Object> items = new ArrayList<>();
    TaskListActivity activity;

    /**
     * At most one completion countdown is held here. It is null when none is pending, and
     * CompletionTimer sets it back to null when it fires.
     */
    CountDownTimer countDownTimer;


    public TaskListAdapter(TaskListActivity activity) {
        this.activity = activity;
        this.countDownTimer = null;
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        DebugLog.log("TaskListAdapter", "onCreateViewHolder");
        if (viewType == RowType.TASK.ordinal()) {

            View itemView = LayoutInflater.from(activity).inflate(R.layout.task_list_item, parent, false);
            return new DailyCardViewHolder(itemView);

        } else if (viewType == RowType.HEADER.ordinal()) {
            View headerView = LayoutInflater.from(activity).inflate(R.layout.task_list_header, parent, false);
            return new HeaderViewHolder(headerView);

        } else if (viewType == RowType.COMPLETED.ordinal()) {
            View completedItemView = LayoutInflater.from(activity).inflate(R.layout.daily_card_item_completed,parent,false);

            return new ItemViewHolder(completedItemView);

        }
        throw new IllegalStateException("no type match");
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, final int position) {


        DebugLog.log("TaskListAdapter", "onBindViewHolder, position: " + position);

        if (holder instanceof HeaderViewHolder) {

            String title = (String) items.get(position);
            ((HeaderViewHolder) holder).titleView.setText(title);


        } else if (holder instanceof DailyCardViewHolder) {

            TaskDAO item = (TaskDAO) items.get(position);
            bindTaskViewHolder((DailyCardViewHolder) holder, item,position);

        } else if (holder instanceof ItemViewHolder) {


            final ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // Every bind of a completed row restarts the shared countdown. The commit therefore
            // happens 5000 ms after the most recently bound completed row and covers all pending
            // rows at once.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                DebugLog.log("TaskListAdapter", "cancel countdowntimer");
            }


            DebugLog.log("TaskListAdapter", "countdown timer is null");
            countDownTimer = new CompletionTimer(this, 5000L, 1000L).start();

            // Undo swaps the TaskHolder at this position back to its TaskDAO before the countdown
            // commits it.
            itemHolder.completeUndoView.setOnClickListener(new UndoCompleteListener(this, position));


        }

    }


    /**
     * Fills a task card with the avatar and arrow showing who assigned the task to whom, the
     * truncated title, the relative due time, the points badge, and the check button. The check
     * button's visibility and clickability decide which listeners get attached.
     */
    private void bindTaskViewHolder(DailyCardViewHolder holder, final TaskDAO item,final int position){

        UserDAO currentUser = UserDAO.getPrimaryUser(activity);
        UserDAO avatarUser = null;
        if (currentUser.mUser.equals(item.mAssignee) && currentUser.mUser.equals(item.mOwner)) {
            avatarUser = currentUser;
            holder.signView.setText(">");
        } else if (currentUser.mUser.equals(item.mAssignee) && !currentUser.mUser.equals(item.mOwner)){

            avatarUser = UserManager.getUserByName(item.mOwner,activity);
            holder.signView.setText(">");

        } else if (currentUser.mUser.equals(item.mOwner) && !currentUser.mUser.equals(item.mAssignee)){

            avatarUser = UserManager.getUserByName(item.mAssignee,activity);
            holder.signView.setText("<");

        }

        if (avatarUser != null){

            Bitmap image;
            if (avatarUser.mUserThumbnail != null){

                image = NetworkUtils.bytesToBitmap(avatarUser.mUserThumbnail);

            }else {

                image = NetworkUtils.drawUserInitial(avatarUser,activity);

            }

            // Stored thumbnails and generated initials both go through the same resize and
            // circular crop.
            image = NetworkUtils.getResizedBitmap(image, activity);

            image = NetworkUtils.makeCircular(image);

            holder.userButton.setVisibility(View.VISIBLE);
            holder.signView.setVisibility(View.VISIBLE);
            holder.userButton.setImageBitmap(image);
            holder.userButton.setBackground(null);

            holder.userButton.setOnClickListener(new OpenUserListener(this, avatarUser));







        }else{


            holder.userButton.setVisibility(View.GONE);
            holder.signView.setVisibility(View.GONE);


        }


        // Titles longer than max_task_chars are cut to that many characters plus the ellipsis
        // string. For example, with a limit of 20, a 25-character title shows its first 20
        // characters and then the ellipsis.
        int length = activity.getResources().getInteger(R.integer.max_task_chars);
        if (item.mTitle.length() > length) {

            String nameString = item.mTitle.substring(0, length) + activity.getString(R.string.ellipses);
            holder.titleView.setText(nameString);

        } else {

            holder.titleView.setText(item.mTitle);

        }

        holder.dueView.setText(NetworkUtils.calculateRelativeTimeString(item.mDueDate));



        // The badge is handled only when the holder has a points button.
        if (holder.pointsButton != null) {



            final UserDAO otherUser = UserManager.getUserByName(item.mAssignee,activity);

            // The badge shows the due points while the due time has not passed and the overdue
            // points afterwards, and only for a positive value; otherwise it is hidden and
            // unclickable. For example, due 5 and overdue 2 show 5 before the due time and 2 after
            // it. With null due points, the badge stays hidden until the due time passes.
            if (item.mDuePoints == null && item.mOverduePoints == null ){



                holder.pointsButton.setVisibility(View.INVISIBLE);
                holder.pointsButton.setClickable(false);

            }else if (item.mDueDate >= System.currentTimeMillis()){

                if (item.mDuePoints != null && item.mDuePoints > 0){

                    holder.pointsButton.setVisibility(View.VISIBLE);
                    holder.pointsButton.setClickable(true);
                    Bitmap imageBitmap = NetworkUtils.createNumberBitmap(item.mDuePoints, false, activity);
                    holder.pointsButton.setImageBitmap(imageBitmap);

                }else{

                    holder.pointsButton.setVisibility(View.INVISIBLE);
                    holder.pointsButton.setClickable(false);
                }



            } else{

                if (item.mOverduePoints != null && item.mOverduePoints > 0){
                    holder.pointsButton.setVisibility(View.VISIBLE);
                    holder.pointsButton.setClickable(true);


                    Bitmap overduePointsImage = NetworkUtils.createNumberBitmap(item.mOverduePoints,false,activity);
                    holder.pointsButton.setImageBitmap(overduePointsImage);

                }else{


                    holder.pointsButton.setVisibility(View.INVISIBLE);
                    holder.pointsButton.setClickable(false);



                }

            }

            // Only a clickable badge gets a listener, and that listener's dialog names the
            // assignee.
            if (holder.pointsButton.isClickable()) {

                holder.pointsButton.setOnClickListener(new PointsClickListener(this, otherUser, currentUser, item));

            }


            holder.pointsButton.setBackground(null);

        }


        // A recycled row may still have the check button hidden by the rules below for its old task.
        holder.checkButton.setVisibility(View.VISIBLE);
        holder.checkButton.setClickable(true);

        // A self-assigned task always shows a plain done check. Otherwise, without creator
        // confirmation only the assignee sees the check. With confirmation "Y" the icon becomes
        // done-all: the assignee loses it once their completion date is set, and the owner gets a
        // plain check only after the assignee has completed.
        if (!item.mOwner.equals(item.mAssignee)){
            DebugLog.log("TaskListAdapter", "owner and assignee different");

            if (item.mCreatorConfirmYN != null && item.mCreatorConfirmYN.equals("Y")){

                DebugLog.log("TaskListAdapter", "owner must complete is checked");

                holder.checkButton.setImageResource(R.drawable.ic_done_all_white_24dp);
                holder.checkButton.setBackgroundColor(activity.getResources().getColor(R.color.color_primary));

                boolean assigneeCompleted = false;
                // A completion date of null or 0 both count as not completed.
                if(item.mAssigneeCompletionDate != null && item.mAssigneeCompletionDate != 0){
                    assigneeCompleted = true;
                }
                DebugLog.log("TaskListAdapter", "assigneeCompleted: "+assigneeCompleted);
                DebugLog.log("TaskListAdapter", "assignee compl date: "+ item.mAssigneeCompletionDate);

                // Owner and assignee differ in this branch, so at most one of the following rules
                // applies. A user who is neither keeps the default clickable done-all button.
                if (item.mAssignee.equals(currentUser.mUser) && assigneeCompleted){

                    DebugLog.log("TaskListAdapter", "im the assignee and I've completed");

                    holder.checkButton.setClickable(false);
                    holder.checkButton.setVisibility(View.INVISIBLE);
                }


                if ( item.mOwner.equals(currentUser.mUser) && assigneeCompleted){

                    DebugLog.log("TaskListAdapter", "I'm the owner and assignee completed");

                    holder.checkButton.setImageResource(R.drawable.ic_done_white_24dp);

                    holder.checkButton.setClickable(true);
                    holder.checkButton.setVisibility(View.VISIBLE);

                }


                if (item.mOwner.equals(currentUser.mUser) && !assigneeCompleted){

                    DebugLog.log("TaskListAdapter", "im owner and assignee has not completed");

                    holder.checkButton.setClickable(false);
                    holder.checkButton.setVisibility(View.INVISIBLE);

                }

            }else{
                DebugLog.log("TaskListAdapter", "creator must confirm not checked");
                holder.checkButton.setImageResource(R.drawable.ic_done_white_24dp);
                // Any user other than the assignee, whether owner or not, gets a hidden button.
                if(item.mAssignee.equals(currentUser.mUser)){
                    DebugLog.log("TaskListAdapter", "im assignee and not owner");
                    holder.checkButton.setBackgroundColor(activity.getResources().getColor(R.color.color_primary));

                }else{
                    DebugLog.log("TaskListAdapter", "I'm owner and not assignee");
                    holder.checkButton.setClickable(false);
                    holder.checkButton.setVisibility(View.INVISIBLE);
                }

            }

        }else{
            holder.checkButton.setImageResource(R.drawable.ic_done_white_24dp);
            holder.checkButton.setBackgroundColor(activity.getResources().getColor(R.color.color_primary));

        }


        // Completion is wired only to a clickable button; separately, a tap on the whole row goes
        // to ItemClickListener.
        if (holder.checkButton.isClickable()){
            holder.checkButton.setOnClickListener(new CompleteClickListener(this, position));
        }


        holder.itemView.setOnClickListener(new ItemClickListener(this, position, holder));


        activity.checkLineItemShowcaseViews(position);





    }

    @Override
    public int getItemViewType(int position) {

        if (items.get(position) instanceof TaskDAO) {
            return RowType.TASK.ordinal();
        } else if (items.get(position) instanceof String) {
            return RowType.HEADER.ordinal();
        } else if (items.get(position) instanceof TaskHolder) {
            return RowType.COMPLETED.ordinal();
        }
        throw new IllegalStateException("no type match");
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    // Rebuilds the item list with header strings followed by the tasks
    // (or completed task holders) that are due today or due later

    private void groupWithHeaders() {
        // Remove all headers in the list and add them again if needed

        ArrayList<Object> values = new ArrayList<>();
        // Headers are dropped first, so repeated calls don't duplicate them.
        for (Object item : items) {
            if (item instanceof TaskDAO || item instanceof TaskHolder) {
                values.add(item);
            }
        }
        items.clear();


        // Add Due Today and Due Soon headers if needed
        long endOfDay = NetworkUtils.getEndOfDayMillis();
        boolean foundToday = false;
        boolean foundSoon = false;
        // Each header is added once, before the first task on its side of endOfDay, so the
        // grouping holds only when tasks arrive in due-date order. For example, tasks due today,
        // today and tomorrow give Due Today, t1, t2, Due Soon, t3.
        for (int i = 0; i < values.size(); i++) {
            TaskDAO task;
            if (values.get(i) instanceof TaskDAO) {
                task = (TaskDAO) values.get(i);

            } else {
                TaskHolder holder = (TaskHolder) values.get(i);
                task = holder.task;
            }

            // A task due exactly at endOfDay counts as today, and so does any task already
            // overdue.
            if (task.mDueDate <= endOfDay && !foundToday) {
                foundToday = true;
                items.add("Due Today");
            }

            if (task.mDueDate > endOfDay && !foundSoon) {
                foundSoon = true;
                items.add("Due Soon");
            }

            items.add(values.get(i));


        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole list from the cursor. Any pending countdown is cancelled first, so
     * TaskHolder entries not yet committed are dropped without being completed.
     */
    public void setData(Cursor cursor) {

        DebugLog.log("TaskListAdapter", "setData");

        items.clear();
        if (countDownTimer != null) {
            DebugLog.log("TaskListAdapter", "cancel countdown");
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (cursor != null && cursor.getCount() != 0) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                TaskDAO task = new TaskDAO();
                TaskDAO.fillTaskFromCursor(task,cursor);
                items.add(task);

            }
            groupWithHeaders();
        } else {
            notifyDataSetChanged();
        }
    }



    /**
     * Saves edits for the task at this position. Only changed columns are written, with mod_date
     * stamped, and then transmit rows are created and clients are synced. A due-date change
     * rebuilds the whole view; otherwise only this row is replaced and redrawn. A position holding
     * a header or a pending completion is ignored.
     */
    public void updateItem(TaskDAO task, int position) {
        if (items.get(position) instanceof TaskDAO) {

            TaskDAO dbTaskDao = TaskDAO.retrieveById(activity, task.mId);
            ContentValues values = dbTaskDao.diff(task);

            // With no differences nothing is written or synced, but the row is still refreshed
            // below.
            if (values.size() > 0) {

                values.put("mod_date", System.currentTimeMillis());
                dbTaskDao.update(activity, values);

                UserTaskTransmit.createRowsForTask(dbTaskDao.mId, activity);

                NetworkUtils.syncWithAllClients(activity);

            }


            if (!values.containsKey("due_date")) {

                items.set(position, task);
                notifyItemChanged(position);

            } else {

                activity.rebuildView();

            }
        }
    }

    /**
     * Inserts the task, queues it for transmit, syncs, and rebuilds the view. It then records a
     * recurrence unless the recurrence equals the does_not_repeat string; that recurrence starts
     * with the new task as both original and last task, and with its due date as the last
     * schedule.
     */
    public void addItem(TaskDAO task, String recurrence, boolean allowAcru) {

        DebugLog.log("TaskListAdapter", "addItem");

        task.insert(activity);

        UserTaskTransmit.createRowsForTask(task.mId, activity);

        NetworkUtils.syncWithAllClients(activity);

        activity.rebuildView();

        if (!recurrence.equals(activity.getString(R.string.does_not_repeat))) {

            TaskRecurDao rDao = new TaskRecurDao();
            rDao.originalTaskId = task.mId;
            rDao.type = recurrence;
            rDao.lastSched = task.mDueDate;
            rDao.allowAcruYn = allowAcru;
            rDao.lastTaskId = task.mId;
            rDao.insert(activity);
        }


    }

    /**
     * Commits every pending TaskHolder at once without waiting for the countdown, creating
     * transmit rows for each one and syncing once if any existed. The holders themselves stay in
     * items.
     */
    public void removeCompleted() {

        boolean completedItem = false;

        for (Object task : items) {
            if (task instanceof TaskHolder) {

                TaskManager.completeTask(((TaskHolder) task).task, activity);
                UserTaskTransmit.createRowsForTask(((TaskHolder) task).task.mId, activity);

                completedItem = true;
            }
        }

        if (completedItem) {
            NetworkUtils.syncWithAllClients(activity);
        }


    }
}
