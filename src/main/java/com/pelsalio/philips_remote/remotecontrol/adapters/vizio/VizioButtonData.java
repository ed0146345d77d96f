/*
 * Holds one Vizio key mapping in one of two forms, a command given by code set and code or an app
 * launch given by namespace, app ID and message, told apart by isApp. Fields of the unused form
 * keep their defaults, 0 or null. The constructors are package-private, so only this package
 * creates instances.
 */
package com.pelsalio.philips_remote.remotecontrol.adapters.vizio;

public class VizioButtonData {
    private int codeSet;
    private int code;
    private String appId;
    private String message;
    private int nameSpace;
    /**
     * Left false by the code-set constructor, so that form is never treated as an app.
     */
    private boolean isApp = false;

    VizioButtonData(int codeSet, int code) {
        this.codeSet = codeSet;
        this.code = code;
    }

    VizioButtonData(int nameSpace, String appId, String message, boolean isApp) {
        this.nameSpace = nameSpace;
        this.appId = appId;
        this.message = message;
        this.isApp = isApp;
    }

    public int getCodeSet() {
        return codeSet;
    }

    public int getCode() {
        return code;
    }

    public String getAppId() {
        return appId;
    }

    public String getMessage() {
        return message;
    }

    public int getNameSpace() {
        return nameSpace;
    }

    public boolean isApp() {
        return isApp;
    }

    @Override
    public String toString() {
        return "VizioButtonData{" +
                "codeSet=" + codeSet +
                ", code=" + code +
                ", appId='" + appId + '\'' +
                ", message='" + message + '\'' +
                ", nameSpace=" + nameSpace +
                ", isApp=" + isApp +
                '}';
    }
}
