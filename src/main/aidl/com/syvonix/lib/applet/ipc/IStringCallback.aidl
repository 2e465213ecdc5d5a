package com.syvonix.lib.applet.ipc;

interface IStringCallback {
    void onSuccess(String result);
}
