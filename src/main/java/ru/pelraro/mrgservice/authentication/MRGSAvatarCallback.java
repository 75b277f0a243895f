/*
 * Receives avatar results; it has only an error method.
 */
package ru.pelraro.mrgservice.authentication;

import ru.pelraro.mrgservice.MRGSError;

public interface MRGSAvatarCallback {
    void onError(MRGSError error);
}
