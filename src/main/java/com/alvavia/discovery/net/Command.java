/*
 * Holds the command codes of the V1 and V2 discovery protocols as int constants. V1 uses 0 to 2
 * and V2 uses 0x03 to 0x0B, so the two sets share no value.
 */
package com.alvavia.discovery.net;

public class Command {
  /** V1 protocol */
  public final static int V1_INFO = 0;
  public final static int V1_REBOOT = 1;
  public final static int V1_CHALLENGE = 2;

  /** V2 protocol */
  public final static int V2_SETIP = 0x03;
  public final static int V2_ADOPT = 0x04;
  public final static int V2_LOCATE = 0x05;
  public final static int V2_URESCUE = 0x07;
  public final static int V2_INVOKE_SSHD = 0x0A;
  public final static int V2_BEACON = 0x06;
  public final static int V2_BEACON_UVP = 0x0B;
  public final static int V2_CTLR_QUERY = 0x08;
  public final static int V2_CTLR_RESPONSE = 0x09;

  /**
   * Equals 0x80, the top bit of a byte, so ANDing a code with it keeps only that bit.
   */
  public final static int V2_RESPONSE_MASK = 0x80;

}
