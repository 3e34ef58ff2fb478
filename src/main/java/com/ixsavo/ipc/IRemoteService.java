/*
 * Declares a Binder interface (it extends IInterface) of six remote calls; each takes a request ID
 * and a token, and each may throw RemoteException when the call across processes fails. Four of
 * them return a Bundle, while queryStatus and removeCallback return an int.
 */
package com.ixsavo.ipc;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IRemoteService extends IInterface {

	public int queryStatus(int requestID, String resElementId, String token)
			throws RemoteException;

	public Bundle execute(int requestID, String prodCode, String token,
			Bundle resourceBundle) throws RemoteException;

	public Bundle getResultBundle(int requestID, String prodCode, String token,
			String message) throws RemoteException;

	public Bundle getDetails(int requestID, String prodCode, String token,
			String fileName, String type) throws RemoteException;

	/**
	 * resBundles is a raw List, so the types of its elements are not checked when compiling.
	 */
	public Bundle sendRequest(int requestID, String prodCode, List resBundles,
			String stringBundle, String token, String packageName)
			throws RemoteException;

	public int removeCallback(int requestID, String providerId, String token)
			throws RemoteException;
}
