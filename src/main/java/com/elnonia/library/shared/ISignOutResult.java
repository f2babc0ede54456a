package com.elnonia.library.shared;

/**
 * Implemented by the caller (the game's engine side). SetStatus comes last: the answer is complete
 * once it is called.
 */
public interface ISignOutResult {
    void SetPackageName(String packageName);
    void SetUid(String uid);
    void SetNonAnonymous(boolean nonAnonymous);
    void SetError(String error);
    void SetStatus(int status);
}
