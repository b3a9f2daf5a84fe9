/*
 * Binder interface with a stub and a proxy for five remote calls. A client wraps an IBinder with
 * asInterface and calls the proxy, which writes the arguments into a Parcel under a transaction
 * code. The service subclasses WelnoTraStub, whose onTransact reads the arguments in the same
 * order, runs the method and writes the result back. Both sides must agree on DESCRIPTOR, the
 * codes and the order of fields.
 */
package com.welnotra.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface WelnoTraService extends IInterface
{
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class WelnoTraStub extends Binder implements WelnoTraService
	{
		/**
		 * Interface token written by the proxy and checked by enforceInterface in the stub; a
		 * caller sending a different token is rejected with a SecurityException.
		 */
		private static final String DESCRIPTOR = "com.iraid.traffic.IWelnoTraService";
		/**
		 * Codes must be identical in proxy and stub; onTransact dispatches on them and passes any
		 * other code to Binder.
		 */
		static final int TRANSACTION_verifyData = 1;
		static final int TRANSACTION_isCardPresent = 2;
		static final int TRANSACTION_resetCard = 3;
	
		static final int TRANSACTION_isReady = 4;
		static final int TRANSACTION_transceive = 5;
	
		/** Construct the stub at attach it to the interface. */
		public WelnoTraStub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
	
		/**
		 * Cast an IBinder object into a WelnoTraService
		 * interface, generating a proxy if needed.
		 */
		public static WelnoTraService asInterface(IBinder obj)
		{
			if ((obj == null)) {
				return null;
			}
			// In the same process queryLocalInterface returns the stub itself, so calls skip
			// Parcel marshalling; otherwise a proxy is built around the binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof WelnoTraService))) {
				return ((WelnoTraService) iin);
			}
			return new WelnoTraProxy(obj);
		}
	
		@Override
		public IBinder asBinder()
		{
			return this;
		}
	
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code) {
			// Answers the framework's descriptor query without checking an interface token.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_verifyData: {
				data.enforceInterface(DESCRIPTOR);
				byte[] _arg0;
				_arg0 = data.createByteArray();
				boolean _result = this.verifyData(_arg0);
				// writeNoException must come before the result, because the proxy calls
				// readException before it reads anything else.
				reply.writeNoException();
				// Booleans travel as ints, 1 for true and 0 for false; the proxy treats any
				// non-zero value as true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_isCardPresent: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isCardPresent();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_resetCard: {
				data.enforceInterface(DESCRIPTOR);
				this.resetCard();
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_isReady: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isReady();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}

			case TRANSACTION_transceive: {
				data.enforceInterface(DESCRIPTOR);
				byte[] _arg0;
				// The two arrays are read in the same order the proxy writes them: first the
				// address, then the command.
				_arg0 = data.createByteArray();
				byte[] _arg1;
				_arg1 = data.createByteArray();
				byte[] _result = this.transceive(_arg0, _arg1);
				reply.writeNoException();
				// A null result is written as length -1 and arrives at the proxy as null.
				reply.writeByteArray(_result);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}
	
		private static class WelnoTraProxy implements WelnoTraService
		{
			/**
			 * Remote binder that every call transacts on; the proxy holds no other state.
			 */
			private IBinder mRemote;
	
			WelnoTraProxy(IBinder remote)
			{
				mRemote = remote;
			}
	
			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}
	
			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
	
			@Override
			public boolean verifyData(byte[] keyInfo) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeByteArray(keyInfo);
					// Flags 0 make this a blocking two-way call, so the reply is filled before
					// transact returns.
					mRemote.transact(TRANSACTION_verifyData, data, reply, 0);
					// Rethrows here any exception the stub reported in place of writeNoException.
					reply.readException();
					_result = (0 != reply.readInt());
				}
				finally {
					// Both Parcels return to the pool even when transact or readException throws.
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public boolean isCardPresent() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_isCardPresent, data, reply, 0);
					reply.readException();
					_result = (0 != reply.readInt());
				}
				finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
	
			@Override
			public void resetCard() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_resetCard, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isReady() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_isReady, data, reply, 0);
					reply.readException();
					_result = (0 != reply.readInt());
				}
				finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public byte[] transceive(byte[] address, byte[] command) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				byte[] _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A null address or command is sent as length -1 and rebuilt as null by
					// createByteArray in the stub.
					data.writeByteArray(address);
					data.writeByteArray(command);
					mRemote.transact(TRANSACTION_transceive, data, reply, 0);
					reply.readException();
					_result = reply.createByteArray();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
	
		}
	}

	boolean verifyData(byte[] keyInfo) throws RemoteException;

	boolean isCardPresent() throws RemoteException;

	void resetCard() throws RemoteException;

	boolean isReady() throws RemoteException;

	byte[] transceive(byte[] address, byte[] command) throws RemoteException;
}
