package com.obmefen.momsays.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import com.obmefen.momsays.AppHost;
import com.obmefen.momsays.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** "What's new" from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeNoticeActivityTest {

    @Test
    public void drawerOpensWhatsNew() {
        AppHost.configure();
        TaskListActivity tasks = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        tasks.navigationView.getMenu().performIdentifierAction(R.id.task_list_drawer_wnew, 0);
        Intent intent = shadowOf(tasks).getNextStartedActivity();
        assertEquals(UpgradeNoticeActivity.class.getName(), intent.getComponent().getClassName());
        Activity notice = Robolectric.buildActivity(UpgradeNoticeActivity.class, intent).setup().get();
        ViewGroup page = (ViewGroup) ((ViewGroup) ((ViewGroup) notice.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(notice.getString(R.string.upgrade_notice_title), ((TextView) page.getChildAt(0)).getText().toString());
    }
}
