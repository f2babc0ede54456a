/*
 * Immutable answer to an auth-token request: success and failed build it, a Parcel carries it
 * between processes, and CopyInto hands its fields to the caller's ICustomAuthTokenResult.
 * writeToParcel and CREATOR must keep one field order, status first, or every field after a
 * mismatch is read into the wrong slot.
 */
package com.elnonia.library.shared;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomAuthTokenParcelable implements Parcelable {
    public static final int kSTATUS_SUCCESS = 1;
    public static final int kSTATUS_FAILED = 2;

    private final int _status;
    private final String _packageName;
    private final String _uid;
    private final String _customToken;
    private final String _error;

    /**
     * Private so that answers come only from the two factories or from CREATOR.
     */
    private CustomAuthTokenParcelable(int status, String packageName, String uid, String customToken, String error) {
        _status = status;
        _packageName = packageName;
        _uid = uid;
        _customToken = customToken;
        _error = error;
    }

    public static CustomAuthTokenParcelable success(String packageName, String uid, String customToken) {
        return new CustomAuthTokenParcelable(kSTATUS_SUCCESS, packageName, uid, customToken, null);
    }

    /**
     * A failed answer carries only the package name and the error; uid and token stay null.
     */
    public static CustomAuthTokenParcelable failed(String packageName, String error) {
        return new CustomAuthTokenParcelable(kSTATUS_FAILED, packageName, null, null, error);
    }

    public int getStatus() {
        return _status;
    }

    public String getPackageName() {
        return _packageName;
    }

    public String getCustomToken() {
        return _customToken;
    }

    public String getError() {
        return _error;
    }

    /**
     * Status is set last so a callback that treats SetStatus as completion has already received
     * the other four fields.
     */
    public void CopyInto(ICustomAuthTokenResult callback) {
        callback.SetPackageName(_packageName);
        callback.SetUid(_uid);
        callback.SetCustomToken(_customToken);
        callback.SetError(_error);
        callback.SetStatus(_status);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_status);
        dest.writeString(_packageName);
        dest.writeString(_uid);
        dest.writeString(_customToken);
        dest.writeString(_error);
    }

    public static final Creator<CustomAuthTokenParcelable> CREATOR = new Creator<CustomAuthTokenParcelable>() {
        @Override
        public CustomAuthTokenParcelable createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, matching the write order: int status,
            // then package, uid, token and error.
            return new CustomAuthTokenParcelable(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public CustomAuthTokenParcelable[] newArray(int size) {
            return new CustomAuthTokenParcelable[size];
        }
    };
}
