/*
 * Wraps libsodium for a Curve25519 key agreement. It makes a random 32-byte private key and
 * derives its public key by base-point multiplication. It then builds a shared key by hashing the
 * scalar product together with both public keys. init loads the native library through
 * NaCl.sodium(), and the Sodium calls rely on that library.
 */
package com.alvavia.android.ble.util

import com.alvavia.android.ble.log.BleLog
import org.libsodium.jni.NaCl
import org.libsodium.jni.Sodium

class DHUtil private constructor() {

    companion object {

        fun init() {
            NaCl.sodium()
        }

        fun generatePrivateKey(): ByteArray {
            val privKey = ByteArray(32)
            Sodium.randombytes(privKey, privKey.size)
            return privKey
        }

        fun generatePublicKey(privateKey: ByteArray): ByteArray {
            val pubKey = ByteArray(32)
            Sodium.crypto_scalarmult_base(pubKey, privateKey)
            return pubKey
        }

        fun generateSharedKey(privateKey: ByteArray, publicKey: ByteArray, serverPublicKey: ByteArray): ByteArray {

            // Key = generic hash of (scalar multiplication result + own public key + server public key)
            val shared = ByteArray(Sodium.crypto_scalarmult_bytes())

            // A nonzero return from crypto_scalarmult is treated as failure: it is logged and an
            // exception is thrown, so no key is returned.
            if (0 != Sodium.crypto_scalarmult(shared, privateKey, serverPublicKey)) {
                BleLog.logError(DHUtil::class.java, "Cannot prepare shared key result container!")
                throw IllegalArgumentException("Cannot prepare shared key result container!")
            }

            val hash = ByteArray(Sodium.crypto_generichash_bytes())
            val nullceAndPers = ByteArray(0)
            val state = ByteArray(Sodium.crypto_generichash_statebytes())

            // The input order (product, then publicKey, then serverPublicKey) is part of the
            // derived key, so changing it changes the output.
            Sodium.crypto_generichash_init(state, nullceAndPers, nullceAndPers.size, hash.size)
            Sodium.crypto_generichash_update(state, shared, shared.size)
            Sodium.crypto_generichash_update(state, publicKey, publicKey.size)
            Sodium.crypto_generichash_update(state, serverPublicKey, serverPublicKey.size)
            Sodium.crypto_generichash_final(state, hash, hash.size)
            return hash
        }
    }
}
