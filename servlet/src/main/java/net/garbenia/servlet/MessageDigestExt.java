/*
 * Hashes bytes with SHA-256, getting a new platform MessageDigest on each call.
 */
package net.garbenia.servlet;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class MessageDigestExt {

    /**
     * SHA-256 yields 256 bits, so each digest from sha256 is this many bytes.
     */
    static final int SHA256_LENGTH_BYTES = 32;

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException caught) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(caught);
        }
    }

    private MessageDigestExt() {
        throw new UnsupportedOperationException();
    }
}
