/*
 * Holds the current access and refresh tokens in one lazily created process-wide instance, with
 * every accessor synchronized on it. Each field is set separately, so a reader between two setter
 * calls can see a new access token with the old refresh token.
 */
package com.galvano.platform.account.core;

/**
 * The tokens the net layer signs requests with, read when each request is sent.
 */
public class TokenManager {

    private String accessToken;
    private String refreshToken;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static final class TokenManagerHolder {
        static final TokenManager instance = new TokenManager();
    }

    public static TokenManager getInstance() {
        return TokenManagerHolder.instance;
    }

    public synchronized void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public synchronized void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public synchronized String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Clears both tokens in one synchronized step; afterwards Request sends neither an
     * Authorization nor an X-Refresh-Token header.
     */
    public synchronized void expiresTokens() {
        accessToken = null;
        refreshToken = null;
    }
}
