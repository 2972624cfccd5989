/*
 * Declares only endCall, of the platform interface's many methods.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

/**
 * Compile-time stand-in for the platform's hidden telephony interface, whose endCall() SDK 35 no
 * longer has. At run time the device's (or Robolectric's) own class is loaded instead.
 */
public interface ITelephony {

    void endCall() throws RemoteException;
}
