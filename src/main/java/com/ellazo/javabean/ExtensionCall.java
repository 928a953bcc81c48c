package com.ellazo.javabean;

/**
 * The extension_call event: an extension's new call status.
 */
public class ExtensionCall {

    String extension;
    String call_status;

    public String getExtension() {
        return extension;
    }

    public String getCall_status() {
        return call_status;
    }
}
