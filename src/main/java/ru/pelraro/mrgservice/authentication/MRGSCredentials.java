/*
 * Carries what a successful login returns: the token, the user id and the user. Each field starts
 * null and is filled through its setter.
 */
package ru.pelraro.mrgservice.authentication;

import ru.pelraro.mrgservice.MRGSUser;

public class MRGSCredentials {
    private MRGSAuthInfo authInfo;
    private String userId;
    private MRGSUser user;

    public MRGSAuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(MRGSAuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public MRGSUser getUser() {
        return user;
    }

    public void setUser(MRGSUser user) {
        this.user = user;
    }
}
