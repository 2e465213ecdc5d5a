package com.syvonix.lib.applet.ipc;

import com.syvonix.lib.applet.ipc.IFinAppCallback;
import com.syvonix.lib.applet.ipc.IpcCallback;

/** The main process's side of the link: applet hosts register here and report their state. */
interface IFinAppAidlServer {
    void registerCallback(IFinAppCallback callback);
    void unregisterCallback(IFinAppCallback callback);
    void onAppletStateChanged(String appId, String state);
    void getRegisteredMoreMenuItems(String appId, IpcCallback callback);
    void onRegisteredMoreMenuItemClicked(String appId, String url, String menuId, String appInfoJson, String extra, IpcCallback callback);
    void removeUsedApplet(String appId);
}
