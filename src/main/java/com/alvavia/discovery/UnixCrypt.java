package com.alvavia.discovery;

/**
 * Traditional Unix crypt(3) (DES, two-character salt), by commons-codec.
 */
public class UnixCrypt {

  /**
   * @return the 13-character crypt of the password: the salt followed by the hash
   */
  public static String crypt(String password, String salt) {
    return org.apache.commons.codec.digest.UnixCrypt.crypt(password, salt);
  }
}
