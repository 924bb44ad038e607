/*
 * Runs a two-step authenticated command. The first getRequest builds a challenge request carrying
 * the hardware address and username. After the caller passes the device's salt and challenge to
 * setChallenge, getRequest builds the real command, whose proof item is SHA-256 over the crypted
 * password followed by the challenge bytes. Both packets go to LiteStationQueryServer's broadcast
 * address on port 10001, and a packet is null if that address cannot be built.
 */
package com.alvavia.discovery.net;

import com.alvavia.discovery.SHA256;
import com.alvavia.discovery.UnixCrypt;
import com.alvavia.discovery.UnixCryptSHA512;
import com.alvavia.discovery.Util;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LiteStationChallengeCommand implements DeviceCommand {

  /**
   * Same value as Command.V2_CTLR_RESPONSE, and the three codes below match Command's V1 values,
   * here typed as bytes.
   */
  public final static byte CMD_V2_CTLR_RESPONSE           = 0x09;

  public final static byte CMD_INFO                       = 0x00;
  public final static byte CMD_REBOOT                     = 0x01;
  public final static byte CMD_CHALLENGE                  = 0x02;

  protected Device device;
  protected byte commandId;
  protected String username;
  protected String password;
  protected LiteStationChallengeResponse challenge;

  private static Logger log = Logger.getLogger(LiteStationChallengeCommand.class.getName());
  /**
   * Item type tags handed to LiteStationRequest.addItem for each field of a request.
   */
  protected static final byte TYPE_V1_HWADDR             = 0x01;
  protected static final byte TYPE_V1_USERNAME           = 0x06;
  protected static final byte TYPE_V1_CHALLENGE_RESPONSE = 0x09;

  /**
   * @param device the device to send the command to
   * @param command the command to be executed
   * @param username username
   * @param password password
   */
  public LiteStationChallengeCommand(Device device, byte command, String username, String password) {
    this.device = device;
    this.commandId = command;
    this.username = username;
    this.password = password;
    this.challenge = null;
  }

  /**
   * The result depends on state: before setChallenge it is always the challenge request, after it
   * the command itself.
   */
  public DatagramPacket getRequest() {
    if (challenge == null) {
      return createChallengeRequest();
    } else {
      return createCommandRequest();
    }
  }

  public boolean hasChallenge() {
    return challenge != null;
  }

  public void setChallenge(LiteStationChallengeResponse challenge) {
    this.challenge = challenge;
  }

  public Device getDevice() {
    return this.device;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("target=");
    sb.append(Util.formatHwAddr(device.getHwaddr()));
    sb.append("; command=");
    sb.append(commandId);
    sb.append("; user=");
    sb.append(username);
    sb.append("; state=");
    if (challenge != null) {
      sb.append("challenged with ");
      sb.append(challenge.toString());
    } else {
      sb.append("waiting for challenge");
    }
    return sb.toString();
  }

  /**
   * Always sends CMD_CHALLENGE, whatever commandId holds; the command id is used only once a
   * challenge is set.
   */
  private DatagramPacket createChallengeRequest() {
    LiteStationRequest request;
    DatagramPacket result = null;

    request = new LiteStationRequest(CMD_CHALLENGE);
    request.addItem(TYPE_V1_HWADDR, device.getHwaddr());
    request.addItem(TYPE_V1_USERNAME, username);

    byte[] bufOut = request.getData();

    try {
      result = new DatagramPacket(bufOut, bufOut.length, InetAddress.getByAddress(LiteStationQueryServer.BCAST_ADDR), 10001);
    } catch (Exception ignored) {}

    return result;
  }

  /**
   * Only reached from getRequest once challenge is set, so challenge is non-null here.
   */
  private DatagramPacket createCommandRequest() {
    byte[] ret;

    /** Start by preparing password...
     * The salt prefix ("$6") selects the crypt scheme
     */
    byte[] salt = challenge.getSalt();
    byte[] cryptPass;

    // A salt shorter than two bytes cannot match the prefix and falls back to classic crypt.
    boolean isSHA512 = (salt.length >= 2 && salt[0] == 0x24 && salt[1] == 0x36);

    if (!isSHA512) {
      /** Use Unix-CRYPT */
      cryptPass = UnixCrypt.crypt(password, new String(salt)).getBytes();
    } else {
      /** Use SHA-512 crypt for the password */
      cryptPass = UnixCryptSHA512.Sha512_crypt(password, new String(salt), 0).getBytes();
    }

    /** Concatenate password and challenge */
    ret = Util.copyOf(cryptPass, cryptPass.length + challenge.getChallenge().length);
    // Leaves ret as the crypt output followed by the challenge; for example, 13 crypt bytes and a
    // 32-byte challenge give 45 bytes to hash.
    System.arraycopy(challenge.getChallenge(), 0, ret, cryptPass.length, challenge.getChallenge().length);

    /** SHA256 to get the final result */
    ret = new SHA256().doFinal(ret);

    // The check avoids building the hex string unless FINEST logging is on.
    if (log.isLoggable(Level.FINEST)) {
      log.finest(String.format("SHA256: [%s]", Util.toHexString(ret)));
    }

    /** Do the payload */
    LiteStationRequest request = new LiteStationRequest(commandId);
    request.addItem(TYPE_V1_HWADDR, device.getHwaddr());
    request.addItem(TYPE_V1_USERNAME, username);
    request.addItem(TYPE_V1_CHALLENGE_RESPONSE, ret);

    byte[] bufOut = request.getData();

    DatagramPacket result = null;
    try {
      result = new DatagramPacket(bufOut, bufOut.length, InetAddress.getByAddress(LiteStationQueryServer.BCAST_ADDR), 10001);
    } catch (Exception ignored) {}

    return result;
  }

  /**
   * Copies the salt and challenge passed in, so later changes to the caller's arrays do not reach
   * it, though the getters return its own arrays.
   */
  protected static class LiteStationChallengeResponse {
    private byte[] salt;
    private byte[] challenge;

    public LiteStationChallengeResponse(byte[] salt, byte[] challenge) {
      this.salt = new byte[salt.length];
      this.challenge = new byte[challenge.length];

      System.arraycopy(salt, 0, this.salt, 0, salt.length);
      System.arraycopy(challenge, 0, this.challenge, 0, challenge.length);
    }

    public byte[] getSalt() {
      return salt;
    }

    public byte[] getChallenge() {
      return challenge;
    }

    public String toString() {
      return new StringBuffer()
        .append("salt: [").append(Util.toHexString(salt))
        .append("], challenge: [").append(Util.toHexString(challenge))
        .append("]").toString();
    }
  }
}
