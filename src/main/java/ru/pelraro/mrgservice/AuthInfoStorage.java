/*
 * Persists one network's MRGSAuthInfo as a single Base64 string in a private SharedPreferences
 * file. save writes the network name, both tokens and the expiry with DataOutputStream, seals
 * those bytes with AES-GCM under a fresh random IV and stores the IV followed by the sealed bytes.
 * load decodes, splits off the IV and reads the fields back in the same order. The static context
 * must be set through init, which MRGService.init does, before any save, clear or load.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Keeps one network's auth info in the app's SharedPreferences, encrypted with AES-GCM under a key
 * made from the encrypt string, so that another encrypt string loads nothing.
 */
public class AuthInfoStorage {
    private static final String PREFERENCES = "MRGSAuthInfoStorage";
    private static final int IV_LENGTH = 12;
    /**
     * Shared by all instances; while it is unset, preferences() throws a NullPointerException.
     */
    private static Context context;

    /**
     * Name of the SharedPreferences entry; every storage made by createMyGamesStorage reads and
     * overwrites the same entry.
     */
    private final String key;
    private final String encryptString;

    private AuthInfoStorage(String key, String encryptString) {
        this.key = key;
        this.encryptString = encryptString;
    }

    static void init(Context appContext) {
        context = appContext;
    }

    public static AuthInfoStorage createMyGamesStorage(String encryptString) {
        return new AuthInfoStorage("mygames", encryptString);
    }

    public void save(MRGSAuthInfo authInfo) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The field order here must match the reads in load. writeUTF throws on a null token
            // or on one over 65535 encoded bytes; that lands in the catch below and nothing is
            // written.
            out.writeUTF(authInfo.getNetwork().name());
            out.writeUTF(authInfo.accessToken());
            out.writeUTF(authInfo.tokenSecret());
            out.writeLong(authInfo.getExpirationDate());

            // Each save gets a new IV, as GCM needs a different IV for every encryption under the
            // same key; the IV is kept unencrypted in front of the ciphertext.
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            // The result is the plaintext plus a 16-byte tag, so a 40-byte record gives 56 sealed
            // bytes and 68 stored bytes.
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(bytes.toByteArray());
            byte[] stored = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, stored, IV_LENGTH, sealed.length);
            preferences().edit().putString(key, Base64.encodeToString(stored, Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            MRGSLog.error("AuthInfoStorage can not save: " + e);
        }
    }

    public void clear() {
        preferences().edit().remove(key).apply();
    }

    /**
     * Empty when nothing is stored or it does not decrypt with this encrypt string.
     */
    public Optional<MRGSAuthInfo> load() {
        String value = preferences().getString(key, null);
        if (value == null) {
            return Optional.empty();
        }
        try {
            byte[] stored = Base64.decode(value, Base64.NO_WRAP);
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(stored, 0, iv, 0, IV_LENGTH);
            // Decryption checks the tag, so a value sealed under another encrypt string, or one
            // that was altered, throws here and load returns empty. A stored value shorter than 12
            // bytes already fails at the copy above.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, iv).doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            return Optional.of(new MRGSAuthInfo(MRGSAuthenticationNetwork.valueOf(in.readUTF()), in.readUTF(), in.readUTF(), in.readLong()));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws Exception {
        // The key is the 32-byte SHA-256 digest of the encrypt string, which gives AES-256; it is
        // derived again on every call.
        byte[] secret = MessageDigest.getInstance("SHA-256").digest(encryptString.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
