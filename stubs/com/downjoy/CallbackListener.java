/*
 * Stand-in for the Downjoy SDK's result listener; the SDK is not part of this code.
 */
package com.downjoy;

public interface CallbackListener<T> {
    void callback(int status, T data);
}
