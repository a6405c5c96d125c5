/*
 * Crypto helpers for the SDK package: they parse the app's Base64 X.509 RSA key, hex-encode SHA-1
 * digests, fingerprint a package's signing certificate and verify SHA1withRSA signatures.
 * verifyAppAuthSignature builds its key through generatePublicKey, and getCertificateFingerprint
 * hashes through generateSHA1Digest. A malformed key, an unknown algorithm or a missing package
 * therefore surfaces as the checked Exception that each method declares.
 */
package com.dorvenia.sdk.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Key, digest and signature helpers for the app's public key and the management app's appAuth
 * answer.
 */
class Security {

    /**
     * Builds the RSA public key from its Base64 X.509 form. Throws when the text is not such a key.
     */
    static PublicKey generatePublicKey(String base64PublicKey) throws Exception {
        byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
    }

    /**
     * The SHA-1 digest of the bytes as lower-case hex.
     */
    static String generateSHA1Digest(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            // Each byte becomes two hex digits, zero-padded and taken as unsigned. A byte of 10
            // gives "0a" and a byte of -1 gives "ff", so a 20-byte SHA-1 digest always gives 40
            // characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The SHA-1 digest of the first certificate that the package is signed with.
     */
    @SuppressWarnings("deprecation")
    static String getCertificateFingerprint(Context context, String packageName) throws Exception {
        android.content.pm.Signature[] signatures = context.getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        // Only the first signing certificate counts. GET_SIGNATURES is deprecated, which is why
        // the method suppresses deprecation warnings.
        return generateSHA1Digest(signatures[0].toByteArray());
    }

    /**
     * Checks a Base64 SHA1withRSA signature over the UTF-8 bytes of signedData against the app's key.
     */
    static boolean verifyAppAuthSignature(String base64PublicKey, String signedData,
            String base64Signature) throws Exception {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(generatePublicKey(base64PublicKey));
        sig.update(signedData.getBytes("UTF-8"));
        return sig.verify(Base64.decode(base64Signature, Base64.DEFAULT));
    }
}
