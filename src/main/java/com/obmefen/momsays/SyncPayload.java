/*
 * Serializable holder that groups two MDNSCacheDAO server entries and three untyped lists, so they
 * can be serialized together as one object.
 */
package com.obmefen.momsays;

import com.obmefen.momsays.db.dao.MDNSCacheDAO;

import java.io.Serializable;
import java.util.ArrayList;

public class SyncPayload implements Serializable {
    public MDNSCacheDAO mSyncServer;
    public MDNSCacheDAO mDiscServer;
    public ArrayList mTaskArrayList;
    public ArrayList mAcceptedTasks;
    public ArrayList mAllMDNSCache;

    private static final long serialVersionUID = -5617094816986733119L;

}
