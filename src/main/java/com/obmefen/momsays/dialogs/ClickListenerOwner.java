package com.obmefen.momsays.dialogs;

/**
 * Marker for the owner of a NoOpOwnedClickListener.
 */
public interface ClickListenerOwner {
}
