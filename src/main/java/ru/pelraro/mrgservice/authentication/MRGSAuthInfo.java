/*
 * Immutable token record; it is copied through a Parcel with its network and through toBundle
 * without it.
 */
package ru.pelraro.mrgservice.authentication;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A network's token: the access token, its secret (for MyGames the refresh token, or the
 * authorization code before the exchange) and the expiry in Unix seconds.
 */
public class MRGSAuthInfo implements Parcelable {
    /**
     * Its name is written by writeToParcel and by AuthInfoStorage.save and read back with valueOf,
     * so renaming a constant makes earlier data unreadable.
     */
    private final MRGSAuthenticationNetwork network;
    private final String accessToken;
    private final String tokenSecret;
    private final long expirationDate;

    public MRGSAuthInfo(MRGSAuthenticationNetwork network, String accessToken, String tokenSecret, long expirationDate) {
        this.network = network;
        this.accessToken = accessToken;
        this.tokenSecret = tokenSecret;
        this.expirationDate = expirationDate;
    }

    public MRGSAuthenticationNetwork getNetwork() {
        return network;
    }

    public String accessToken() {
        return accessToken;
    }

    public String tokenSecret() {
        return tokenSecret;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    /**
     * Leaves out the network; a null token is put as a null string.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("accessToken", accessToken);
        bundle.putString("tokenSecret", tokenSecret);
        bundle.putLong("expirationDate", expirationDate);
        return bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match createFromParcel: network name, access token, token secret,
        // expiry.
        dest.writeString(network.name());
        dest.writeString(accessToken);
        dest.writeString(tokenSecret);
        dest.writeLong(expirationDate);
    }

    public static final Creator<MRGSAuthInfo> CREATOR = new Creator<MRGSAuthInfo>() {
        @Override
        public MRGSAuthInfo createFromParcel(Parcel source) {
            // valueOf throws IllegalArgumentException for a name that is not a constant. Java
            // evaluates the arguments left to right, which keeps the read order.
            return new MRGSAuthInfo(MRGSAuthenticationNetwork.valueOf(source.readString()), source.readString(), source.readString(), source.readLong());
        }

        @Override
        public MRGSAuthInfo[] newArray(int size) {
            return new MRGSAuthInfo[size];
        }
    };
}
