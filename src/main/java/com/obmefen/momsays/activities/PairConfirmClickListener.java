/*
 * Positive button listener for PairServerDialogFragment: a click starts a blind pair request from
 * the fragment's host activity, using the server id and user name captured when the dialog was
 * built.
 */
package com.obmefen.momsays.activities;

import android.content.DialogInterface;

import com.obmefen.momsays.ServerUtils;

class PairConfirmClickListener implements DialogInterface.OnClickListener {
    final PairServerDialogFragment fragment;
    final Integer serverId;
    final String userName;
    PairConfirmClickListener(PairServerDialogFragment frag, Integer sId, String uName) {
        fragment = frag; serverId = sId; userName = uName;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ServerUtils.startBlindPairRequest(fragment.getActivity(), serverId, userName);
    }
}
