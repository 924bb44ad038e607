package com.alvavia.discovery;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * SHA-256 digest, by commons-codec.
 */
public class SHA256 {

  /**
   * @return the SHA-256 digest of the data (32 bytes)
   */
  public byte[] doFinal(byte[] data) {
    return DigestUtils.sha256(data);
  }
}
