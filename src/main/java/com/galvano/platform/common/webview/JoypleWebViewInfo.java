/*
 * Holds the outcome of a web view: an event kind and its text.
 */
package com.galvano.platform.common.webview;

/**
 * How the web view closed: an Apple login token, or a plain close.
 */
public class JoypleWebViewInfo {
    public enum eWebViewEvent {
        APPLE_LOGIN,
        CLOSE_VIEW
    }

    /**
     * Package-private, so only classes in this package set it.
     */
    eWebViewEvent event;
    String data;

    public eWebViewEvent getEvent() {
        return event;
    }

    public String getData() {
        return data;
    }
}
