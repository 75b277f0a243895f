/*
 * The networks that sign-in code and stored auth info can name; there is only one constant.
 */
package ru.pelraro.mrgservice.authentication;

public enum MRGSAuthenticationNetwork {
    MRGSAuthenticationNetworkMyGames
}
