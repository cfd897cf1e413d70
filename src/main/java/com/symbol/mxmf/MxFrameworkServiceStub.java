/*
 * Service side of the same binder interface. A concrete subclass supplies the three command
 * methods, and onTransact unpacks each incoming parcel and checks its interface token. It then
 * calls the matching method and writes a no-exception header followed by the string result.
 * asInterface gives a caller the local object when the binder lives in its own process, and
 * otherwise a proxy that marshals each call over the binder. The descriptor and transaction codes
 * are shared with the proxy.
 */
package com.symbol.mxmf;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public abstract class MxFrameworkServiceStub extends Binder implements IMxFrameworkService {

	private static final String DESCRIPTOR = "com.symbol.mxmf.IMxFrameworkService";
	static final int TRANSACTION_runCommand = 1;
	static final int TRANSACTION_runCommandWithParams = 2;
	static final int TRANSACTION_queryCommand = 3;
	
	public MxFrameworkServiceStub()
    {
        // Registering under the descriptor makes queryLocalInterface return this object, so
        // asInterface in the same process skips the proxy.
        this.attachInterface(this, DESCRIPTOR);
    }
    
    
    
    /**
     * Cast an IBinder object into an IMxFrameworkService interface,
     * generating a proxy if needed.
     */
    public static IMxFrameworkService asInterface(IBinder obj) {
    	// A null binder, such as from a failed connection, yields null rather than a proxy.
    	if ((obj == null)) {
    		return null;
    	}
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (((iin != null) && (iin instanceof IMxFrameworkService))) {
        	return ((IMxFrameworkService)iin);
        }
        return new MxFrameworkServiceProxy(obj);
    }
    
	@Override
	public IBinder asBinder() {
		return this;
	}
	
    @Override 
    public boolean onTransact(int code, Parcel data, Parcel reply,
            int flags) throws RemoteException {
        switch (code) {
		// Answers the framework's descriptor query without checking a token.
		case INTERFACE_TRANSACTION: {
			reply.writeString(DESCRIPTOR);
			return true;
		}
		case TRANSACTION_runCommand: {
			data.enforceInterface(DESCRIPTOR);
			String cmd = data.readString();
			String result = this.runCommand(cmd);
			reply.writeNoException();
			reply.writeString(result);
			return true;
		}

		case TRANSACTION_runCommandWithParams: {
			data.enforceInterface(DESCRIPTOR);
			String cmd = data.readString();
			// This class's loader lets the map hold classes from this package.
			Map paramMap = data.readHashMap(getClass().getClassLoader());
			String result = this.runCommandWithParams(cmd, paramMap);
			reply.writeNoException();
			reply.writeString(result);
			return true;
		}
		
		case TRANSACTION_queryCommand: {
			data.enforceInterface(DESCRIPTOR);
			String cmd = data.readString();
			String result = this.queryCommand(cmd);
			reply.writeNoException();
			reply.writeString(result);
			return true;
		}

		default:
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
        
	}

}
