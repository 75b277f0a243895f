/*
 * Holds a user's id and names for one network and turns them into a Bundle. Every field except the
 * network starts null and is set through setId and setName.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;

import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;

/**
 * A user of a sign-in network.
 */
public class MRGSUser {
    private final MRGSAuthenticationNetwork network;
    private String id;
    private String firstName;
    private String nickName;
    private String lastName;
    private String middleName;
    private String displayName;

    public MRGSUser(MRGSAuthenticationNetwork network) {
        this.network = network;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * All name fields are replaced at once, so a null argument clears a name set earlier.
     */
    public void setName(String firstName, String nickName, String lastName, String middleName, String displayName) {
        this.firstName = firstName;
        this.nickName = nickName;
        this.lastName = lastName;
        this.middleName = middleName;
        this.displayName = displayName;
    }

    public String userId() {
        return id;
    }

    /**
     * The user's fields, with the social network's name under "social".
     */
    public Bundle toBundle(String social) {
        // Fields that are still null are put as null strings; network.name() gives the enum
        // constant's name, such as MRGSAuthenticationNetworkMyGames.
        Bundle bundle = new Bundle();
        bundle.putString("social", social);
        bundle.putString("network", network.name());
        bundle.putString("userId", id);
        bundle.putString("firstName", firstName);
        bundle.putString("nickName", nickName);
        bundle.putString("lastName", lastName);
        bundle.putString("middleName", middleName);
        bundle.putString("displayName", displayName);
        return bundle;
    }
}
