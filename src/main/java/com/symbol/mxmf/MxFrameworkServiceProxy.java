/*
 * Client side of the binder interface. Each call writes the interface token and its arguments into
 * a pooled Parcel and sends it to the remote binder under the stub's transaction code for that
 * method. It then rethrows any exception the far side reported and reads back the string result.
 * The descriptor and codes must match the stub's, or the far side's enforceInterface rejects the
 * call or it is routed to the wrong method.
 */
package com.symbol.mxmf;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * This class is just a wrapper around the MxFrameworkService public binder
 * interface.
 */
class MxFrameworkServiceProxy implements IMxFrameworkService {
	private static final String DESCRIPTOR = "com.symbol.mxmf.IMxFrameworkService";

	private IBinder remote;

	MxFrameworkServiceProxy(IBinder remote) {
		this.remote = remote;
	}
	
	@Override
	public String runCommand(String cmd) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		String res;
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			data.writeString(cmd);
			remote.transact(MxFrameworkServiceStub.TRANSACTION_runCommand, data, reply, 0);
			// Rethrows an exception the service wrote into the reply; it must run before
			// readString, because the result follows the exception header.
			reply.readException();
			res = reply.readString();
		}
		finally {
			// Both parcels go back to the pool even when transact or readException throws.
			reply.recycle();
			data.recycle();
		}
		return res;
	}

	@Override
	public String runCommandWithParams(String cmd, Map params)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		String res;
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			data.writeString(cmd);
			// The stub reads this back with readHashMap, so keys and values must be types Parcel
			// can write.
			data.writeMap(params);
			remote.transact(MxFrameworkServiceStub.TRANSACTION_runCommandWithParams, data, reply, 0);
			reply.readException();
			res = reply.readString();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
		return res;
	}

	
	
    @Override
    public IBinder asBinder()
    {
        // Hands back the binder given to the constructor, so asInterface on it yields a new proxy
        // over the same remote object.
        return remote;
    }
    
    @Override
    public String queryCommand(String cmd)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String res;
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(cmd);
            remote.transact(MxFrameworkServiceStub.TRANSACTION_queryCommand, data, reply, 0);
            reply.readException();
            res = reply.readString();
        }
        finally {
            reply.recycle();
            data.recycle();
        }
        return res;
    }

}
