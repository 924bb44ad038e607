package com.alvavia.discovery;

import org.apache.commons.codec.digest.Sha2Crypt;

import java.nio.charset.Charset;

/**
 * SHA-512 crypt(3) ("$6$" salts), by commons-codec.
 */
public class UnixCryptSHA512 {

  /**
   * @param salt   "$6$salt" or "$6$rounds=N$salt", with or without a trailing "$" and hash
   * @param rounds the rounds, when the salt names none; 0 for the default (5000)
   * @return "$6$[rounds=N$]salt$hash"
   */
  public static String Sha512_crypt(String password, String salt, int rounds) {
    if (rounds > 0 && salt.startsWith("$6$") && !salt.startsWith("$6$rounds=")) {
      salt = "$6$rounds=" + rounds + "$" + salt.substring(3);
    }
    return Sha2Crypt.sha512Crypt(password.getBytes(Charset.forName("UTF-8")), salt);
  }
}
