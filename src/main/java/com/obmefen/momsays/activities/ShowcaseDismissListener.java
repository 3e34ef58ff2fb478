package com.obmefen.momsays.activities;

import com.obmefen.momsays.NetworkUtils;

import b.a.a.a.h;
import b.a.a.a.l;

/**
 * Records the filter showcase as seen.
 */
class ShowcaseDismissListener implements h {
    final TaskListActivity activity;

    ShowcaseDismissListener(TaskListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(l showcaseView) {

    }

    /**
     * Only this callback marks it seen. a does nothing.
     */
    @Override
    public void b(l showcaseView) {
        NetworkUtils.markShowcaseSeen("SHOWCASE_TODO_FILTER", activity.getActivity());
    }
}
