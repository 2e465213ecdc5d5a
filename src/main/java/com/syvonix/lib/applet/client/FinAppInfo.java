package com.syvonix.lib.applet.client;

import android.content.Context;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.model.DebugInfo;
import com.syvonix.lib.applet.rest.model.FrameworkInfo;

import java.util.Map;

/**
 * The applet a screen opens: what the start request asked for, its store and the offline packages.
 */
public class FinAppInfo {
    private String appId;
    private String appType;
    private String requestType;
    private FinStoreConfig finStoreConfig;
    private boolean forceUpdate;
    private boolean singleTask;
    private boolean hideMiniProgramCloseButton;
    private String offlineFrameworkZipPath;
    private String offlineAppletZipPath;
    private StartParams startParams;
    /**
     * FinApplet.toFinAppInfo passes its own map here, so both objects share one map.
     */
    private Map<String, Object> extraData;
    private DebugInfo debugInfo;
    /**
     * Copied from the start request as given. Nothing here checks it against the applet's record.
     */
    private int sequence;
    private String codeId;
    private String frameworkVersion;
    private FrameworkInfo frameworkInfo;
    private boolean fromManager;
    private boolean offlineWeb;
    private boolean game;
    private String appTitle;
    private String appAvatar;
    private String appVersion;
    /**
     * Untyped. It is held and returned exactly as it was set.
     */
    private Object cryptInfo;
    private WechatLoginInfo wechatLoginInfo;
    /**
     * Boxed so that null ("the start did not say") differs from false.
     */
    private Boolean _componentAllowLoadApplet;

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getAppType() { return appType; }
    public void setAppType(String appType) { this.appType = appType; }
    public String getRequestType() { return requestType; }
    public void setRequestType(String requestType) { this.requestType = requestType; }
    /** A local-interface applet is one that a local-interface request started. */
    public boolean isLocalInterfaceApplet() { return "LOCAL_INTERFACE".equals(requestType); }
    public FinStoreConfig getFinStoreConfig() { return finStoreConfig; }
    public void setFinStoreConfig(FinStoreConfig finStoreConfig) { this.finStoreConfig = finStoreConfig; }
    public boolean isForceUpdate() { return forceUpdate; }
    public void setForceUpdate(boolean forceUpdate) { this.forceUpdate = forceUpdate; }
    public boolean isSingleTask() { return singleTask; }
    public void setSingleTask(boolean singleTask) { this.singleTask = singleTask; }
    public boolean isHideMiniProgramCloseButton() { return hideMiniProgramCloseButton; }
    public void setHideMiniProgramCloseButton(boolean hide) { this.hideMiniProgramCloseButton = hide; }
    public String getOfflineFrameworkZipPath() { return offlineFrameworkZipPath; }
    public void setOfflineFrameworkZipPath(String path) { this.offlineFrameworkZipPath = path; }
    public String getOfflineAppletZipPath() { return offlineAppletZipPath; }
    public void setOfflineAppletZipPath(String path) { this.offlineAppletZipPath = path; }
    public StartParams getStartParams() { return startParams; }
    public void setStartParams(StartParams startParams) { this.startParams = startParams; }
    public Map<String, Object> getExtraData() { return extraData; }
    public void setExtraData(Map<String, Object> extraData) { this.extraData = extraData; }
    public DebugInfo getDebugInfo() { return debugInfo; }
    public void setDebugInfo(DebugInfo debugInfo) { this.debugInfo = debugInfo; }
    public int getSequence() { return sequence; }
    public void setSequence(int sequence) { this.sequence = sequence; }
    public String getCodeId() { return codeId; }
    public void setCodeId(String codeId) { this.codeId = codeId; }
    public String getFrameworkVersion() { return frameworkVersion; }
    public void setFrameworkVersion(String frameworkVersion) { this.frameworkVersion = frameworkVersion; }
    public FrameworkInfo getFrameworkInfo() { return frameworkInfo; }
    public void setFrameworkInfo(FrameworkInfo frameworkInfo) { this.frameworkInfo = frameworkInfo; }
    /** Started by the applet manager rather than by the host app. */
    public boolean isFromManager() { return fromManager; }
    public void setFromManager(boolean fromManager) { this.fromManager = fromManager; }
    /** An offline web applet: a web page packaged as an applet. */
    public boolean isOfflineWeb() { return offlineWeb; }
    public void setOfflineWeb(boolean offlineWeb) { this.offlineWeb = offlineWeb; }
    /** A mini-game, which runs in a game container rather than in pages. */
    public boolean isGame() { return game; }
    public void setGame(boolean game) { this.game = game; }
    public String getAppTitle() { return appTitle; }
    public void setAppTitle(String appTitle) { this.appTitle = appTitle; }
    public String getAppAvatar() { return appAvatar; }
    public void setAppAvatar(String appAvatar) { this.appAvatar = appAvatar; }
    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public Object getCryptInfo() { return cryptInfo; }
    public void setCryptInfo(Object cryptInfo) { this.cryptInfo = cryptInfo; }
    public WechatLoginInfo getWechatLoginInfo() { return wechatLoginInfo; }
    public void setWechatLoginInfo(WechatLoginInfo wechatLoginInfo) { this.wechatLoginInfo = wechatLoginInfo; }
    /** A local applet is one that the host app serves through its local interface. */
    public boolean isLocalApplet() { return isLocalInterfaceApplet(); }

    /** The label of a build that is not a release, such as "Trial"; null for a release. */
    public String getAppTypeText(Context context) {
        // A null type is treated like a release and gets no label. This check must come first,
        // because a switch on a null String throws NullPointerException.
        if (appType == null || "release".equals(appType)) return null;
        // Matching is exact and case-sensitive, so "Trial" falls to the generic label.
        switch (appType) {
            case "trial": return context.getString(R.string.fin_applet_type_trial);
            case "development": return context.getString(R.string.fin_applet_type_development);
            // Any type not listed above, such as an unknown one, gets the generic "other" label.
            default: return context.getString(R.string.fin_applet_type_other);
        }
    }

    /** The applet this info names, as the store records it. */
    public FinApplet toFinApplet() {
        // Only id, title, avatar, type and request type carry over. Version, sequence, packages
        // and path keep FinApplet's defaults.
        FinApplet applet = new FinApplet();
        applet.setId(appId);
        applet.setName(appTitle);
        applet.setIcon(appAvatar);
        applet.setAppletType(appType);
        applet.setRequestType(requestType);
        return applet;
    }

    /** Whether a component host may open this mini-program; null when the start did not say. */
    public Boolean get_componentAllowLoadApplet() { return _componentAllowLoadApplet; }
    public void set_componentAllowLoadApplet(Boolean allow) { this._componentAllowLoadApplet = allow; }

    /** The WeChat login pages of an applet that signs in with WeChat. */
    public static class WechatLoginInfo {
        /**
         * Public fields with no checks; any of them may be null.
         */
        public String phoneUrl;
        public String profileUrl;
        public String wechatOriginId;
    }

    /**
     * Where the applet opens: its page, the query given to it and who referred to it.
     */
    public static class StartParams {
        /**
         * Public and unchecked; each may be null.
         */
        public String pageURL;
        public String launchParams;
        public Object referrerInfo;
    }
}
