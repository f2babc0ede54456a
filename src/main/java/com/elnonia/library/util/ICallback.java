package com.elnonia.library.util;

/**
 * Implemented by the caller (the game's engine side).
 */
public interface ICallback {
    void Call();
}
