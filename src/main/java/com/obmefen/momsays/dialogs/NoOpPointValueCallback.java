/*
 * PointValueCallback that ignores every selected point value.
 */
package com.obmefen.momsays.dialogs;

final class NoOpPointValueCallback implements PointValueCallback {
    @Override
    public void onPointValueSelected(String value) {
        // No Op
    }
}
