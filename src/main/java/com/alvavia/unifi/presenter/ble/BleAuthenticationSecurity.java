/*
 * Runs a three-stage handshake with a device, then seals and opens its messages. authenticate()
 * makes a fresh key pair and sends the public key. Each later decryptMessage() call advances
 * mBleSecurityStage: first it derives the shared key from the device's key, then it opens the
 * session key with that shared key. encryptMessage() works only once the stage reaches
 * MessageExchange, and every result or failure goes to the IBleSecurityUser.
 */
package com.alvavia.unifi.presenter.ble;

import com.alvavia.android.ble.util.DHUtil;
import com.alvavia.unifi.presenter.utility.Log;

import org.libsodium.jni.Sodium;
import org.libsodium.jni.crypto.SecretBox;

import java.util.Arrays;

/**
 * @description security of the devices with authentication:
 * PublicKeyExchange - our public key goes to the device as it is, the device answers with its own, and both derive
 * the shared key (DHUtil);
 * SessionKeyExchange - the device sends the session key, sealed with the shared key;
 * MessageExchange - every message is sealed with the session key (a random nonce, then the secret box).
 */

public class BleAuthenticationSecurity extends BleBaseSecurity {
    private static final String TAG = "BleAuthenticationSecurity";
    private static final int KEY_LENGTH = 32;
    private static final int NONCE_LENGTH = 24;

    /**
     * Which kind of bytes the next decryptMessage() expects; only authenticate() resets it and
     * only decryptMessage() moves it forward.
     */
    private BleSecurityStage mBleSecurityStage = BleSecurityStage.PublicKeyExchange;
    private byte[] mPrivateKey;
    private byte[] mPublicKey;
    private byte[] mSharedKey;
    private byte[] mSessionKey;

    public BleAuthenticationSecurity(IBleSecurityUser iBleSecurityUser) {
        super(iBleSecurityUser);
    }

    @Override
    public void authenticate(String name) {
        Log.d(TAG, "authenticate(), name = " + name);
        DHUtil.Companion.init();
        mPrivateKey = DHUtil.Companion.generatePrivateKey();
        mPublicKey = DHUtil.Companion.generatePublicKey(mPrivateKey);
        // Keys from an earlier handshake are dropped, so a restarted handshake starts from
        // nothing.
        mSharedKey = null;
        mSessionKey = null;
        mBleSecurityStage = BleSecurityStage.PublicKeyExchange;
        mIBleSecurityUser.onMessageEncrypted(mPublicKey);
    }

    @Override
    public void encryptMessage(byte[] message) {
        // Sending before the session key is known fails at once instead of sealing with a null
        // key.
        if (mBleSecurityStage != BleSecurityStage.MessageExchange) {
            Log.e(TAG, "encryptMessage(), device is not authenticated");
            mIBleSecurityUser.onMessageEncryptionFailed();
            return;
        }

        byte[] nonce = new byte[NONCE_LENGTH];
        Sodium.randombytes(nonce, nonce.length);
        byte[] box = new SecretBox(mSessionKey).encrypt(nonce, message);
        // The result is the 24 nonce bytes followed by the box. For example, a 40-byte box gives
        // 64 bytes: copyOf fills bytes 0–23 with the nonce and zero-pads 24–63, and arraycopy then
        // overwrites those from byte 24.
        byte[] result = Arrays.copyOf(nonce, NONCE_LENGTH + box.length);
        System.arraycopy(box, 0, result, NONCE_LENGTH, box.length);
        mIBleSecurityUser.onMessageEncrypted(result);
    }

    @Override
    public void decryptMessage(byte[] message) {
        switch (mBleSecurityStage) {
            case PublicKeyExchange:
                // The device's public key must be exactly 32 bytes; any other length ends the
                // handshake.
                if (message.length != KEY_LENGTH) {
                    Log.e(TAG, "decryptMessage(), wrong device public key length = " + message.length);
                    mIBleSecurityUser.onAuthenticationFailed();
                    return;
                }
                mSharedKey = DHUtil.Companion.generateSharedKey(mPrivateKey, mPublicKey, message);
                // No callback is made on this step: the stage now waits for the sealed session key
                // that comes next.
                mBleSecurityStage = BleSecurityStage.SessionKeyExchange;
                break;
            case SessionKeyExchange:
                byte[] sessionKey = open(mSharedKey, message);
                // A box that fails to open, or a key that is not 32 bytes, ends the handshake and
                // leaves the stage at SessionKeyExchange.
                if (sessionKey == null || sessionKey.length != KEY_LENGTH) {
                    Log.e(TAG, "decryptMessage(), session key refused");
                    mIBleSecurityUser.onAuthenticationFailed();
                    return;
                }
                mSessionKey = sessionKey;
                mBleSecurityStage = BleSecurityStage.MessageExchange;
                mIBleSecurityUser.onAuthenticated();
                break;
            case MessageExchange:
                byte[] result = open(mSessionKey, message);
                if (result == null) {
                    mIBleSecurityUser.onMessageDecryptionFailed();
                } else {
                    mIBleSecurityUser.onMessageDecrypted(result);
                }
                break;
        }
    }

    // a random nonce, then the secret box; null when the box is refused
    private static byte[] open(byte[] key, byte[] message) {
        // A message too short to hold a nonce gives null without any attempt to open it.
        if (message.length < NONCE_LENGTH) {
            return null;
        }
        try {
            return new SecretBox(key).decrypt(Arrays.copyOf(message, NONCE_LENGTH),
                    Arrays.copyOfRange(message, NONCE_LENGTH, message.length));
        } catch (RuntimeException e) {
            Log.e(TAG, "open(), " + e.getMessage());
            return null;
        }
    }
}
