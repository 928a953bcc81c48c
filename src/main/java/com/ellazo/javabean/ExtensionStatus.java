package com.ellazo.javabean;

import java.util.List;

/**
 * The extension_status event: the full status of one or more extensions.
 */
public class ExtensionStatus {

    String tenant_id;
    List<Status> status;

    public String getTenant_id() {
        return tenant_id;
    }

    public List<Status> getStatus() {
        return status;
    }
}
