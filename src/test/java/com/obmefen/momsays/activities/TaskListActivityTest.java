package com.obmefen.momsays.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.obmefen.momsays.AppHost;
import com.obmefen.momsays.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskListActivityTest {

    @Test
    public void createTaskShowsInList() {
        AppHost.configure();
        TaskListActivity activity = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        int rows = activity.taskAdapter.getItemCount();
        activity.findViewById(R.id.fab_create_task).performClick();

        // an empty title saves nothing and keeps the form
        activity.findViewById(R.id.task_list_form_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.viewSwitcher.getDisplayedChild());
        assertEquals(rows, activity.taskAdapter.getItemCount());

        ((TextView) activity.findViewById(R.id.task_list_form_title)).setText("Feed the cat");
        activity.findViewById(R.id.task_list_form_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, activity.viewSwitcher.getDisplayedChild());
        boolean shown = false;
        for (int n = 0; n < activity.taskRecycler.getChildCount(); n++) {
            TextView title = activity.taskRecycler.getChildAt(n).findViewById(R.id.textViewDailyCardItemTitle);
            shown |= title != null && title.getText().toString().equals("Feed the cat");
        }
        assertTrue(shown);
    }
}
