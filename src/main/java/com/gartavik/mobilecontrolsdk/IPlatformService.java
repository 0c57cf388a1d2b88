package com.gartavik.mobilecontrolsdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the platform service (the system-signed host app), written by hand in the
 * shape aidl generates: Stub is the host's side, Proxy the client's. Settings tables: 0 Secure,
 * 1 Global, 2 System.
 */
public interface IPlatformService extends IInterface {

    String DESCRIPTOR = "com.gartavik.mobilecontrolsdk.IPlatformService";

    int getIntSecure(String pKey, int pDefault, int pTable) throws RemoteException;

    boolean putIntSecure(String pKey, int pValue, int pTable) throws RemoteException;

    boolean addPreferredActivity(IntentFilter pFilter, int pMatch, ComponentName[] pSet,
                                 ComponentName pActivity) throws RemoteException;

    void clearPackagePreferredActivities(String pPackageName) throws RemoteException;

    void setApplicationEnabledSetting(String pPackageName, boolean pEnabled) throws RemoteException;

    void forceStopPackage(String pPackageName) throws RemoteException;

    List<ActivityManager.RecentTaskInfo> getRecentTasks(int pMaxNum, int pFlags) throws RemoteException;

    List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() throws RemoteException;

    boolean setAccessibilityServiceEnabled(ComponentName pService, boolean pEnabled) throws RemoteException;

    boolean setActiveAdmin(ComponentName pAdmin, boolean pEnabled) throws RemoteException;

    void setUserRestriction(String pKey, boolean pValue) throws RemoteException;

    void setUninstallBlocked(String pPackageName, boolean pBlocked) throws RemoteException;

    boolean installPackage(String pApkPath) throws RemoteException;

    abstract class Stub extends Binder implements IPlatformService {
        static final int TRANSACTION_getIntSecure = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_putIntSecure = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_addPreferredActivity = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_clearPackagePreferredActivities = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setApplicationEnabledSetting = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_forceStopPackage = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getRecentTasks = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getRunningAppProcesses = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setAccessibilityServiceEnabled = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setActiveAdmin = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setUserRestriction = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_setUninstallBlocked = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_installPackage = IBinder.FIRST_CALL_TRANSACTION + 12;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, otherwise a Proxy over it.
         */
        public static IPlatformService asInterface(IBinder pBinder) {
            if (pBinder == null) {
                return null;
            }
            IInterface local = pBinder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPlatformService) {
                return (IPlatformService) local;
            }
            return new Proxy(pBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Parcel.writeTypedObject/readTypedObject exist only from API 23, hence these two. */
        static void writeTyped(Parcel pParcel, Parcelable pValue) {
            if (pValue != null) {
                pParcel.writeInt(1);
                pValue.writeToParcel(pParcel, 0);
            } else {
                pParcel.writeInt(0);
            }
        }

        static <T> T readTyped(Parcel pParcel, Parcelable.Creator<T> pCreator) {
            return pParcel.readInt() != 0 ? pCreator.createFromParcel(pParcel) : null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_getIntSecure || code > TRANSACTION_installPackage) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getIntSecure:
                    reply.writeNoException();
                    reply.writeInt(getIntSecure(data.readString(), data.readInt(), data.readInt()));
                    break;
                case TRANSACTION_putIntSecure:
                    boolean put = putIntSecure(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(put ? 1 : 0);
                    break;
                case TRANSACTION_addPreferredActivity:
                    IntentFilter filter = readTyped(data, IntentFilter.CREATOR);
                    int match = data.readInt();
                    ComponentName[] set = data.createTypedArray(ComponentName.CREATOR);
                    boolean added = addPreferredActivity(filter, match, set,
                            readTyped(data, ComponentName.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(added ? 1 : 0);
                    break;
                case TRANSACTION_clearPackagePreferredActivities:
                    clearPackagePreferredActivities(data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_setApplicationEnabledSetting:
                    setApplicationEnabledSetting(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    break;
                case TRANSACTION_forceStopPackage:
                    forceStopPackage(data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_getRecentTasks:
                    List<ActivityManager.RecentTaskInfo> tasks = getRecentTasks(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(tasks);
                    break;
                case TRANSACTION_getRunningAppProcesses:
                    List<ActivityManager.RunningAppProcessInfo> processes = getRunningAppProcesses();
                    reply.writeNoException();
                    reply.writeTypedList(processes);
                    break;
                case TRANSACTION_setAccessibilityServiceEnabled:
                    boolean accessibility = setAccessibilityServiceEnabled(
                            readTyped(data, ComponentName.CREATOR), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(accessibility ? 1 : 0);
                    break;
                case TRANSACTION_setActiveAdmin:
                    boolean admin = setActiveAdmin(readTyped(data, ComponentName.CREATOR),
                            data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(admin ? 1 : 0);
                    break;
                case TRANSACTION_setUserRestriction:
                    setUserRestriction(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    break;
                case TRANSACTION_setUninstallBlocked:
                    setUninstallBlocked(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    break;
                case TRANSACTION_installPackage:
                    boolean installed = installPackage(data.readString());
                    reply.writeNoException();
                    reply.writeInt(installed ? 1 : 0);
                    break;
            }
            return true;
        }

        private static class Proxy implements IPlatformService {
            private final IBinder mRemote;

            Proxy(IBinder pRemote) {
                mRemote = pRemote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends one call and returns the reply positioned after the exception header; the
             * caller recycles it.
             */
            private Parcel call(int pCode, Parcel pData) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(pCode, pData, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    pData.recycle();
                }
                return reply;
            }

            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private int callInt(int pCode, Parcel pData) throws RemoteException {
                Parcel reply = call(pCode, pData);
                int result = reply.readInt();
                reply.recycle();
                return result;
            }

            @Override
            public int getIntSecure(String pKey, int pDefault, int pTable) throws RemoteException {
                Parcel data = obtain();
                data.writeString(pKey);
                data.writeInt(pDefault);
                data.writeInt(pTable);
                return callInt(TRANSACTION_getIntSecure, data);
            }

            @Override
            public boolean putIntSecure(String pKey, int pValue, int pTable) throws RemoteException {
                Parcel data = obtain();
                data.writeString(pKey);
                data.writeInt(pValue);
                data.writeInt(pTable);
                return callInt(TRANSACTION_putIntSecure, data) != 0;
            }

            @Override
            public boolean addPreferredActivity(IntentFilter pFilter, int pMatch, ComponentName[] pSet,
                                                ComponentName pActivity) throws RemoteException {
                Parcel data = obtain();
                writeTyped(data, pFilter);
                data.writeInt(pMatch);
                data.writeTypedArray(pSet, 0);
                writeTyped(data, pActivity);
                return callInt(TRANSACTION_addPreferredActivity, data) != 0;
            }

            @Override
            public void clearPackagePreferredActivities(String pPackageName) throws RemoteException {
                Parcel data = obtain();
                data.writeString(pPackageName);
                call(TRANSACTION_clearPackagePreferredActivities, data).recycle();
            }

            @Override
            public void setApplicationEnabledSetting(String pPackageName, boolean pEnabled) throws RemoteException {
                Parcel data = obtain();
                data.writeString(pPackageName);
                data.writeInt(pEnabled ? 1 : 0);
                call(TRANSACTION_setApplicationEnabledSetting, data).recycle();
            }

            @Override
            public void forceStopPackage(String pPackageName) throws RemoteException {
                Parcel data = obtain();
                data.writeString(pPackageName);
                call(TRANSACTION_forceStopPackage, data).recycle();
            }

            @Override
            public List<ActivityManager.RecentTaskInfo> getRecentTasks(int pMaxNum, int pFlags) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(pMaxNum);
                data.writeInt(pFlags);
                Parcel reply = call(TRANSACTION_getRecentTasks, data);
                List<ActivityManager.RecentTaskInfo> result = reply.createTypedArrayList(ActivityManager.RecentTaskInfo.CREATOR);
                reply.recycle();
                return result;
            }

            @Override
            public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() throws RemoteException {
                Parcel reply = call(TRANSACTION_getRunningAppProcesses, obtain());
                List<ActivityManager.RunningAppProcessInfo> result = reply.createTypedArrayList(ActivityManager.RunningAppProcessInfo.CREATOR);
                reply.recycle();
                return result;
            }

            @Override
            public boolean setAccessibilityServiceEnabled(ComponentName pService, boolean pEnabled) throws RemoteException {
                Parcel data = obtain();
                writeTyped(data, pService);
                data.writeInt(pEnabled ? 1 : 0);
                return callInt(TRANSACTION_setAccessibilityServiceEnabled, data) != 0;
            }

            @Override
            public boolean setActiveAdmin(ComponentName pAdmin, boolean pEnabled) throws RemoteException {
                Parcel data = obtain();
                writeTyped(data, pAdmin);
                data.writeInt(pEnabled ? 1 : 0);
                return callInt(TRANSACTION_setActiveAdmin, data) != 0;
            }

            @Override
            public void setUserRestriction(String pKey, boolean pValue) throws RemoteException {
                Parcel data = obtain();
                data.writeString(pKey);
                data.writeInt(pValue ? 1 : 0);
                call(TRANSACTION_setUserRestriction, data).recycle();
            }

            @Override
            public void setUninstallBlocked(String pPackageName, boolean pBlocked) throws RemoteException {
                Parcel data = obtain();
                data.writeString(pPackageName);
                data.writeInt(pBlocked ? 1 : 0);
                call(TRANSACTION_setUninstallBlocked, data).recycle();
            }

            @Override
            public boolean installPackage(String pApkPath) throws RemoteException {
                Parcel data = obtain();
                data.writeString(pApkPath);
                return callInt(TRANSACTION_installPackage, data) != 0;
            }
        }
    }
}
