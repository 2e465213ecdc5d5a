package com.syvonix.lib.applet.ipc;

import com.syvonix.lib.applet.ipc.IBitmapCallback;
import com.syvonix.lib.applet.ipc.IFinAppProcess;
import com.syvonix.lib.applet.ipc.IStringCallback;

/** What the main process can ask of an applet host. */
interface IFinAppCallback {
    int getPid();
    String getAppId();
    void notifyServiceEvent(IFinAppProcess finAppProcess, String eventId, String data);
    void invokeApi(IFinAppProcess finAppProcess, String apiName, String params, IStringCallback callback);
    void evaluateJavascript(IFinAppProcess finAppProcess, String script, IStringCallback callback);
    void evaluateScript(IFinAppProcess finAppProcess, String appId, String script, int viewId, IStringCallback callback);
    void capturePicture(IFinAppProcess finAppProcess, boolean snapShotWholePage, IBitmapCallback callback);
    void moveTaskToFront();
    void sendResult(IFinAppProcess finAppProcess, String appId, String result);
    void sendToServiceJSBridge(IFinAppProcess finAppProcess, String event, String params, int viewId, IStringCallback callback);
    String getFinAppInfoJson();
    void tracePerformance(String event, String params);
    void registerResultCallback(IFinAppProcess finAppProcess, IStringCallback callback);
    void getPerformanceList(IStringCallback callback);
    void updateUserInfo(String userId, String channel, String phone, String memberUserId);
    void closeApplet(IFinAppProcess finAppProcess);
    void notifyProcessChanged(IFinAppProcess finAppProcess);
    void notifyAidlServerConnected();
    boolean checkMainThread(String params);
}
