// Stand-in for libsodium-jni's Sodium: the members DHUtil calls, handed on to Bouncy Castle
// (X25519 for crypto_scalarmult, BLAKE2b for crypto_generichash, SecureRandom for randombytes).
package org.libsodium.jni;

import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.math.ec.rfc7748.X25519;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

public class Sodium {

    private static final SecureRandom RANDOM = new SecureRandom();
    // the hash state lives here, keyed by the caller's state array
    private static final Map<byte[], Blake2bDigest> STATES = new WeakHashMap<>();

    public static void randombytes(byte[] buf, int size) {
        byte[] random = new byte[size];
        RANDOM.nextBytes(random);
        System.arraycopy(random, 0, buf, 0, size);
    }

    public static int crypto_scalarmult_bytes() {
        return X25519.POINT_SIZE;
    }

    public static int crypto_scalarmult_base(byte[] q, byte[] n) {
        X25519.scalarMultBase(n, 0, q, 0);
        return 0;
    }

    public static int crypto_scalarmult(byte[] q, byte[] n, byte[] p) {
        return X25519.calculateAgreement(n, 0, p, 0, q, 0) ? 0 : -1;
    }

    public static int crypto_generichash_bytes() {
        return 32;
    }

    public static int crypto_generichash_statebytes() {
        return 384;
    }

    /**
     * Unlike libsodium, which keeps the BLAKE2b state inside the caller's array, a copy of the
     * array carries no state here, and update or final on an array never passed to init fails with
     * a NullPointerException.
     */
    public static int crypto_generichash_init(byte[] state, byte[] key, int keylen, int outlen) {
        synchronized (STATES) {
            STATES.put(state, new Blake2bDigest(keylen == 0 ? null : Arrays.copyOf(key, keylen), outlen, null, null));
        }
        return 0;
    }

    public static int crypto_generichash_update(byte[] state, byte[] in, int inlen) {
        digest(state).update(in, 0, inlen);
        return 0;
    }

    public static int crypto_generichash_final(byte[] state, byte[] out, int outlen) {
        Blake2bDigest digest = digest(state);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        System.arraycopy(hash, 0, out, 0, outlen);
        return 0;
    }

    private static Blake2bDigest digest(byte[] state) {
        synchronized (STATES) {
            return STATES.get(state);
        }
    }
}
