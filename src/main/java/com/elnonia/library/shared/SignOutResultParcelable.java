/*
 * Immutable answer to a sign-out request, built by three factories for signed out, not signed in
 * and failed, sent through a Parcel and copied into the caller's ISignOutResult by CopyInto. The
 * boolean travels as an int in the one order that writeToParcel and CREATOR share: status,
 * package, uid, flag, error.
 */
package com.elnonia.library.shared;

import android.os.Parcel;
import android.os.Parcelable;

public class SignOutResultParcelable implements Parcelable {
    // numbered after CustomAuthTokenParcelable's statuses
    public static final int kSTATUS_SIGNED_OUT = 3;
    public static final int kSTATUS_NOT_SIGNED_IN = 4;
    public static final int kSTATUS_FAILED = 5;

    private final int _status;
    private final String _packageName;
    private final String _uid;
    private final boolean _nonAnonymous;
    private final String _error;

    private SignOutResultParcelable(int status, String packageName, String uid, boolean nonAnonymous, String error) {
        _status = status;
        _packageName = packageName;
        _uid = uid;
        _nonAnonymous = nonAnonymous;
        _error = error;
    }

    public static SignOutResultParcelable success(String packageName, String uid, boolean nonAnonymous) {
        return new SignOutResultParcelable(kSTATUS_SIGNED_OUT, packageName, uid, nonAnonymous, null);
    }

    /**
     * Unlike success, this sets a fixed error text besides its own status 4; uid stays null and
     * the flag false.
     */
    public static SignOutResultParcelable notSignedIn(String packageName) {
        return new SignOutResultParcelable(kSTATUS_NOT_SIGNED_IN, packageName, null, false, "not signed in");
    }

    /**
     * Status 5 with the caller's error; uid is null and the flag false, as the parcel test expects
     * after a round trip.
     */
    public static SignOutResultParcelable failed(String packageName, String error) {
        return new SignOutResultParcelable(kSTATUS_FAILED, packageName, null, false, error);
    }

    public int getStatus() {
        return _status;
    }

    public String getPackageName() {
        return _packageName;
    }

    public String getUid() {
        return _uid;
    }

    public String getError() {
        return _error;
    }

    /**
     * SetStatus goes last, after the flag and the error, so a callback that finishes on status
     * already holds everything else.
     */
    public void CopyInto(ISignOutResult callback) {
        callback.SetPackageName(_packageName);
        callback.SetUid(_uid);
        callback.SetNonAnonymous(_nonAnonymous);
        callback.SetError(_error);
        callback.SetStatus(_status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_status);
        dest.writeString(_packageName);
        dest.writeString(_uid);
        // true is written as 1 and false as 0; the reader treats any nonzero int as true.
        dest.writeInt(_nonAnonymous ? 1 : 0);
        dest.writeString(_error);
    }

    public static final Creator<SignOutResultParcelable> CREATOR = new Creator<SignOutResultParcelable>() {
        @Override
        public SignOutResultParcelable createFromParcel(Parcel in) {
            // Reads in write order; the fourth read is the int flag, so moving it would shift the
            // error into the wrong field.
            return new SignOutResultParcelable(in.readInt(), in.readString(), in.readString(), in.readInt() != 0, in.readString());
        }

        @Override
        public SignOutResultParcelable[] newArray(int size) {
            return new SignOutResultParcelable[size];
        }
    };
}
