/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.LocalizedText;

/**
 * What an application tells about itself.
 */
public class ApplicationDescription {
    private LocalizedText applicationName;
    private String applicationUri;
    private String productUri;
    private ApplicationType applicationType;

    public LocalizedText getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(LocalizedText applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationUri() {
        return applicationUri;
    }

    public void setApplicationUri(String applicationUri) {
        this.applicationUri = applicationUri;
    }

    public String getProductUri() {
        return productUri;
    }

    public void setProductUri(String productUri) {
        this.productUri = productUri;
    }

    /**
     * This stub keeps the type but gives no getter for it, unlike the real description.
     */
    public void setApplicationType(ApplicationType applicationType) {
        this.applicationType = applicationType;
    }
}
