// Stand-in for libsodium-jni's NaCl loader: libsodium's native library is not served, so the called members of
// Sodium are written in Java on Bouncy Castle and there is no library to load.
package org.libsodium.jni;

public class NaCl {

    private static final Sodium SODIUM = new Sodium();

    public static Sodium sodium() {
        return SODIUM;
    }
}
