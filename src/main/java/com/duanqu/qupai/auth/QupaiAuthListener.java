/*
 * Receives the authorization outcome: an access token, or an error code and message.
 */
package com.duanqu.qupai.auth;

public interface QupaiAuthListener {
    void onAuthComplte(int authCode, String accessToken);

    void onAuthError(final int errorCode, final String message);
}
