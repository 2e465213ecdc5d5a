package com.syvonix.lib.applet.ipc;

/** The answer of a call to the main process. */
interface IpcCallback {
    void onSuccess(String result);
    void onFailure(int code, String error);
    void onCancel();
}
