/*
 * Receives everything one download sends as JSON, skipping unknown keys; Jackson fills the four
 * parts through the setters.
 */
package com.drabevex.binscan.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * The body of a download: everything the server holds for this device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataDownload {

    /**
     * Each part starts empty, so a download that omits a key leaves an empty array or map rather
     * than null. A key sent as an explicit null still reaches its setter and sets null.
     */
    private Tenant[] tenants = new Tenant[0];
    private Property[] properties = new Property[0];
    private Bin[] bins = new Bin[0];
    private Map<String, String> systemPrefs = new HashMap<String, String>();

    public Tenant[] getTenants() {
        return tenants;
    }

    public void setTenants(Tenant[] tenants) {
        this.tenants = tenants;
    }

    public Property[] getProperties() {
        return properties;
    }

    public void setProperties(Property[] properties) {
        this.properties = properties;
    }

    public Bin[] getBins() {
        return bins;
    }

    public void setBins(Bin[] bins) {
        this.bins = bins;
    }

    public Map<String, String> getSystemPrefs() {
        return systemPrefs;
    }

    public void setSystemPrefs(Map<String, String> systemPrefs) {
        this.systemPrefs = systemPrefs;
    }
}
