/*
 * Ignores chosen points. It stands in while PointsEntryDialogFragment has no activity attached.
 */
package com.obmefen.momsays.dialogs;

final class NoOpPointsCallbacks implements PointsCallbacks {

    @Override
    public void onPointsChosen(Integer duePoints, Integer overduePoints) {

    }
}
