/* Stand-in for the ONE store IAP v16 plugin (not served here): a plugin reply. */
package com.skplanet.dodo;

public class IapResponse {
    private final String mContent;

    IapResponse(String content) {
        mContent = content;
    }

    public int getContentLength() {
        return mContent.length();
    }

    public String getContentToString() {
        return mContent;
    }
}
