package com.syvonix.lib.applet.ipc;

import com.syvonix.lib.applet.ipc.IFinAppCallback;

/** The main process's side of the link: applet hosts register here and report their state. */
interface IFinAppAidlServer {
    void registerCallback(IFinAppCallback callback);
    void unregisterCallback(IFinAppCallback callback);
    void onAppletStateChanged(String appId, String state);
}
