/*
 * Turns a base64, X.509-encoded RSA public key into a PublicKey and checks a base64 SHA1withRSA
 * signature over the UTF-8 bytes of the signed data; generatePublicKey builds the key that verify
 * then takes.
 */
package mobi.renvafen.unity.purchase.util;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the Play Store with the app's key pair
 * (RSA, SHA1withRSA; the public key given base64 encoded).
 */

public class Security {
    private static final String TAG = "IABUtil/Security";

    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (GeneralSecurityException e) {
            // A malformed key fails as an unchecked exception rather than yielding null.
            throw new IllegalArgumentException("Invalid public key", e);
        }
    }

    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Signature verification failed.", e);
            return false;
        }
    }
}
