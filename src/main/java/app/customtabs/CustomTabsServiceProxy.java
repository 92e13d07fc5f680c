/*
 * Client-side Binder proxy that turns each Custom Tabs service call into one synchronous
 * transaction on the remote IBinder. Every method follows the same sequence: obtain request and
 * reply parcels, write the interface descriptor token, write the arguments in the order the
 * receiving side reads them, call transact with a method-specific code and flags 0, rethrow any
 * remote exception through readException, then read an int result. Both parcels are recycled in
 * finally, so they go back to the pool even when transact or readException throws. remote must be
 * set before any method is called, since every call goes through it.
 */
package app.customtabs;

import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

import callbacks.CustomTabsCallback;
import callbacks.EngagementSignalsCallback;

import app.common.AppHelpers;

public final class CustomTabsServiceProxy implements CustomTabsServiceInterface {

    /**
     * Binder of the service; asBinder returns it and every transaction is sent through it.
     */
    public IBinder remote;

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    /**
     * Sends the callback and the uri under code 7 and returns true when the reply int is nonzero.
     */
    public final boolean requestPostMessageChannel(CustomTabsCallback resultCallback, Uri uri) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(CustomTabsServiceInterface.DESCRIPTOR);
            obtain.writeStrongInterface(resultCallback);
            AppHelpers.writeParcelable(obtain, uri);
            // With flags 0 the calling thread waits until the service has written its reply.
            this.remote.transact(7, obtain, obtain2, 0);
            // readException throws if the service reported an exception, so the result int is read
            // only after a successful call.
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            // Recycling in finally runs on both the return path and the exception path; the
            // parcels must not be touched after this.
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final boolean warmup() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(CustomTabsServiceInterface.DESCRIPTOR);
            // The caller passes no arguments; a long of 0 is always written as the only argument
            // for code 2.
            obtain.writeLong(0);
            this.remote.transact(2, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    /**
     * Code 6 carries the callback and then the bundle.
     */
    public final boolean updateVisuals(CustomTabsCallback resultCallback, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(CustomTabsServiceInterface.DESCRIPTOR);
            obtain.writeStrongInterface(resultCallback);
            AppHelpers.writeParcelable(obtain, bundle);
            this.remote.transact(6, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    /**
     * Writes the callback, uri and bundle, then the list as a length-prefixed sequence. A null
     * list is sent as length -1 with no elements, so the reader can tell null apart from an empty
     * list of size 0.
     */
    public final boolean mayLaunchUrl(CustomTabsCallback resultCallback, Uri uri, Bundle bundle, List list) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(CustomTabsServiceInterface.DESCRIPTOR);
            obtain.writeStrongInterface(resultCallback);
            AppHelpers.writeParcelable(obtain, uri);
            AppHelpers.writeParcelable(obtain, bundle);
            if (list == null) {
                obtain.writeInt(-1);
            } else {
                int size = list.size();
                obtain.writeInt(size);
                for (int i = 0; i < size; i++) {
                    // Each element is cast to Parcelable, so a list holding any other type fails
                    // here with ClassCastException before anything is sent.
                    AppHelpers.writeParcelable(obtain, (Parcelable) list.get(i));
                }
            }
            // Code 4 differs from requestPostMessageChannelWithExtras's 11 although both send
            // callback, uri and bundle in the same order.
            this.remote.transact(4, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final boolean requestPostMessageChannelWithExtras(CustomTabsCallback resultCallback, Uri uri, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(CustomTabsServiceInterface.DESCRIPTOR);
            obtain.writeStrongInterface(resultCallback);
            AppHelpers.writeParcelable(obtain, uri);
            AppHelpers.writeParcelable(obtain, bundle);
            this.remote.transact(11, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final boolean isEngagementSignalsApiAvailable(CustomTabsCallback resultCallback, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(CustomTabsServiceInterface.DESCRIPTOR);
            obtain.writeStrongInterface(resultCallback);
            AppHelpers.writeParcelable(obtain, bundle);
            // Code 13 asks whether engagement signals are available; the boolean is taken from the
            // reply int.
            this.remote.transact(13, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    /**
     * Unlike the other methods, this one returns the reply int unchanged instead of turning it
     * into a boolean.
     */
    public final int postMessage(CustomTabsCallback resultCallback, String message, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(CustomTabsServiceInterface.DESCRIPTOR);
            obtain.writeStrongInterface(resultCallback);
            // For code 8 the message string sits between the callback and the bundle.
            obtain.writeString(message);
            AppHelpers.writeParcelable(obtain, bundle);
            this.remote.transact(8, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt();
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final boolean setEngagementSignalsCallback(CustomTabsCallback resultCallback, EngagementSignalsCallback binder, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(CustomTabsServiceInterface.DESCRIPTOR);
            obtain.writeStrongInterface(resultCallback);
            // The engagement callback is written as a raw binder with writeStrongBinder, while the
            // session callback goes through writeStrongInterface.
            obtain.writeStrongBinder(binder);
            AppHelpers.writeParcelable(obtain, bundle);
            this.remote.transact(14, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    public final boolean validateRelationship(CustomTabsCallback resultCallback, int relation, Uri uri, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(CustomTabsServiceInterface.DESCRIPTOR);
            obtain.writeStrongInterface(resultCallback);
            // relation is written before the uri, matching code 9's expected layout.
            obtain.writeInt(relation);
            AppHelpers.writeParcelable(obtain, uri);
            AppHelpers.writeParcelable(obtain, bundle);
            this.remote.transact(9, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    /**
     * Code 3 carries only the callback and returns true when the reply int is nonzero.
     */
    public final boolean newSession(CustomTabsCallback resultCallback) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken(CustomTabsServiceInterface.DESCRIPTOR);
            obtain.writeStrongInterface(resultCallback);
            this.remote.transact(3, obtain, obtain2, 0);
            obtain2.readException();
            return obtain2.readInt() != 0;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }
}
