package com.belrito.android.common.calls.controller;

/**
 * How a call was asked for.
 */
public interface ICallRequestMode {

    /** 1 voice, 2 video. */
    int getCallType();
}
