// Stand-in for libsodium-jni's crypto.SecretBox: XSalsa20-Poly1305 on Bouncy Castle, in NaCl's secretbox layout
// (the 16-byte Poly1305 tag, then the cipher text).
package org.libsodium.jni.crypto;

import org.bouncycastle.crypto.engines.XSalsa20Engine;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;

public class SecretBox {

    private static final int MAC_BYTES = 16;

    private final byte[] key;

    /**
     * Unlike libsodium-jni, which checks the key's length here, any key is accepted. A key that is
     * not 32 bytes fails only at encrypt or decrypt, when Bouncy Castle's XSalsa20Engine throws an
     * IllegalArgumentException.
     */
    public SecretBox(byte[] key) {
        this.key = key;
    }

    public byte[] encrypt(byte[] nonce, byte[] message) {
        XSalsa20Engine cipher = cipher(nonce);
        byte[] macKey = macKey(cipher);
        byte[] out = new byte[MAC_BYTES + message.length];
        cipher.processBytes(message, 0, message.length, out, MAC_BYTES);
        System.arraycopy(tag(macKey, out, MAC_BYTES, message.length), 0, out, 0, MAC_BYTES);
        return out;
    }

    public byte[] decrypt(byte[] nonce, byte[] ciphertext) {
        if (ciphertext.length < MAC_BYTES) {
            throw new RuntimeException("Decryption failed. Ciphertext failed verification");
        }
        XSalsa20Engine cipher = cipher(nonce);
        byte[] expected = tag(macKey(cipher), ciphertext, MAC_BYTES, ciphertext.length - MAC_BYTES);
        if (!Arrays.constantTimeAreEqual(expected, Arrays.copyOf(ciphertext, MAC_BYTES))) {
            throw new RuntimeException("Decryption failed. Ciphertext failed verification");
        }
        byte[] out = new byte[ciphertext.length - MAC_BYTES];
        cipher.processBytes(ciphertext, MAC_BYTES, out.length, out, 0);
        return out;
    }

    // The first 32 bytes of the key stream key Poly1305; the message is encrypted with the stream after them.
    private XSalsa20Engine cipher(byte[] nonce) {
        XSalsa20Engine cipher = new XSalsa20Engine();
        cipher.init(true, new ParametersWithIV(new KeyParameter(key), nonce));
        return cipher;
    }

    private static byte[] macKey(XSalsa20Engine cipher) {
        byte[] macKey = new byte[32];
        cipher.processBytes(new byte[32], 0, 32, macKey, 0);
        return macKey;
    }

    private static byte[] tag(byte[] macKey, byte[] data, int offset, int length) {
        Poly1305 poly = new Poly1305();
        poly.init(new KeyParameter(macKey));
        poly.update(data, offset, length);
        byte[] tag = new byte[MAC_BYTES];
        poly.doFinal(tag, 0);
        return tag;
    }
}
