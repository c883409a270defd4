/*
 * Holds the client version fields and timestamp of a login in plain fields filled through setters
 * before sending. No getters are shown, so toString is the only reader here, and any field whose
 * setter was never called appears there as null.
 */
package com.fenvolio.dm.client.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A session's login, with the versions of the client that sends it.
 */
public class LoginRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each field stays null until its setter runs; the setters accept null and replace any earlier
     * value.
     */
    private String apiVersion;
    private String buildVersion;
    private String assetBuildVersion;
    private Date timestamp;

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    public void setAssetBuildVersion(String assetBuildVersion) {
        this.assetBuildVersion = assetBuildVersion;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String toString() {
        return "[login-request api-version=" + apiVersion + ", build-version=" + buildVersion
                + ", asset-build-version=" + assetBuildVersion + ", timestamp=" + timestamp + "]";
    }
}
