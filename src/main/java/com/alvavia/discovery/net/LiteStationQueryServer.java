/*
 * Discovers devices over UDP. Each of the two request builders produces one 4-byte query for the
 * multicast group and one for the broadcast address on the same port. Every reply is routed by its
 * first byte to parseVersion0Packet or parseVersion1Packet, which return a LiteStationDevice or
 * null. The commands list is the state that executeCommand and the reply parser share: a sent
 * challenge command waits there until a reply carrying salt and challenge items for the same
 * hardware address arrives, and is then completed and sent again.
 */
package com.alvavia.discovery.net;

import android.util.Log;

import com.alvavia.discovery.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

public class LiteStationQueryServer extends DatagramQueryServer {

    protected static final int MCAST_PORT = 10001;
    /** UniFi discovery multicast group and the broadcast address; the system properties below point them elsewhere (runs and tests at 127.0.0.x) */
    protected static final byte[] MCAST_ADDR = address("com.alvavia.discovery.multicast", "233.89.188.1");
    protected static final byte[] BCAST_ADDR = address("com.alvavia.discovery.broadcast", "255.255.255.255");
    
    /**
     * Commands sent by executeCommand that await a reply. Entries leave when their request is null
     * or when a matching challenge reply is handled.
     */
    private final ArrayList commands = new ArrayList();
    private static Logger log = Logger.getLogger(LiteStationQueryServer.class.getName());

    /**
     * Resolves the property value, or the default when the property is unset, to raw address
     * bytes. A name that cannot be resolved throws IllegalArgumentException, which during static
     * initialisation stops the class from initialising.
     */
    private static byte[] address(String property, String defaultAddress) {
        try {
            return InetAddress.getByName(System.getProperty(property, defaultAddress)).getAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(property + ": " + e.getMessage());
        }
    }

    public LiteStationQueryServer() {
        super("LiteStationQueryServer");
    }

    /**
     * Builds a device from random values and hands it to notifyListeners without sending anything
     * on the network. The six random bytes become the hardware address, and a hostname such as
     * "unknown0.42" has fewer than six dot-separated parts, so its firmware fields come out as
     * "Unknown".
     */
    public void generateRandomDevice() {
        try {
            final Random rand = new Random();
            byte[] ipBytes = new byte[6];
            rand.nextBytes(ipBytes);

            Device dev = new LiteStationDevice(ipBytes, InetAddress.getByName("" + rand.nextInt(255)), "unknown" + rand.nextFloat());
            notifyListeners(dev);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public void search() throws IOException {
        super.search();
    }

    public void change(Device dev) throws IOException {
        throw new IllegalStateException("LiteStation type devices do not support modification!");
    }

    /**
     * The request is sent first and the command is recorded afterwards, so a send that throws
     * leaves the command unrecorded. A command whose request is null is only dropped from the
     * pending list.
     */
    public void executeCommand(DeviceCommand cmd) throws IOException {
        if (cmd == null) return;
        DatagramPacket requestPacket = cmd.getRequest();
        if (requestPacket == null) {
            commands.remove(cmd);
            return;
        }

        log.info(String.format("Sending command request: %s", cmd));
        send(requestPacket);
        commands.add(cmd);
    }

    /**
     * Byte 0 is the header version (1), byte 1 is the command and bytes 2-3 hold a zero payload
     * length, the same layout that LiteStationRequest builds.
     */
    protected List buildRequestPackets() throws Exception {
        ArrayList requests = new ArrayList();
        requests.add(new DatagramPacket(new byte[]{0x01, Command.V1_INFO, 0x00, 0x00}, 4, InetAddress.getByAddress(MCAST_ADDR), MCAST_PORT));
        requests.add(new DatagramPacket(new byte[]{0x01, Command.V1_INFO, 0x00, 0x00}, 4, InetAddress.getByAddress(BCAST_ADDR), MCAST_PORT));
        requests.trimToSize();

        return requests;
    }

    protected List buildRequestCloudKeyPackets() throws Exception {
        ArrayList requests = new ArrayList();
        requests.add(new DatagramPacket(new byte[]{0x02, Command.V2_CTLR_QUERY, 0x00, 0x00}, 4, InetAddress.getByAddress(MCAST_ADDR), MCAST_PORT));
        requests.add(new DatagramPacket(new byte[]{0x02, Command.V2_CTLR_QUERY, 0x00, 0x00}, 4, InetAddress.getByAddress(BCAST_ADDR), MCAST_PORT));
        requests.trimToSize();

        return requests;
    }

    /**
     * data[0] is read as a signed byte. 0x00 goes to the version-0 parser; 0x01 and 0x02 both go
     * to the version-1 item parser. Anything else, including values from 0x80 up, which come out
     * negative, is logged and yields null. data must hold at least one byte.
     */
    protected Device parsePacket(byte[] data) {
        final int version = data[0];
        Device dev = null;
        switch (version) {
            case 0x00:
                dev = parseVersion0Packet(data, data.length);
                break;
            case 0x01:
                dev = parseVersion1Packet(data, data.length);
                break;
            case 0x02:
                dev = parseVersion1Packet(data, data.length);
                break;
            default:
                log.warning(String.format("Unknown version (%s) packet, discarding...", version));
        }

        return dev;
    }

    protected Device parsePacket(SocketAddress addr, byte[] data) {
        if (data == null || addr == null) return null;
        log.info(String.format("Received v%s packet (size: %d from: %s", data[0], data.length, addr.toString()));
        return parsePacket(data);
    }

    /**
     * Parses the packet's whole backing array rather than getLength() bytes, so the version-1
     * parser bounds itself by its encoded payload length.
     */
    protected Device parsePacket(DatagramPacket packet) {
        if (packet == null) return null;
        byte[] data = packet.getData();
        if (data == null || data.length == 0) return null;
        final int version = data[0];

        log.info(String.format("Received v%s packet from: %s", version, packet.getAddress()));

        return parsePacket(data);
    }

    /**
     * Bytes 2-3 give the payload length, and items follow from offset 4. Each item is a type byte,
     * a 2-byte length and that many content bytes, and every item must lie within the first 4 +
     * payload-length bytes. Example: payload length 20 gives maxAddLen 24. An item at offset 4
     * with length 6 passes 4+3 ≤ 24 and 7+6 ≤ 24; its content is bytes 7-12 and the next item
     * starts at 13.
     */
    protected Device parseVersion1Packet(byte[] data, int packetLength) {
	boolean isDefault = false;
        log.finest(String.format("Version 1 packet received of %d bytes", packetLength));
        //assume we have at least 4 bytes
        final int version = data[0x01];
        final byte dataLen[] = new byte[0x02];
        System.arraycopy(data, 0x02, dataLen, 0x00, dataLen.length);
        int offset = 0x02 + dataLen.length;
        final int realDataLen = Util.bytes2int(dataLen);
        log.finest("Data length: " + realDataLen);
        if ((offset + realDataLen) > data.length) {
            log.fine("Packet reports invalid data length, discarding...");
            return null;
        }

        final int maxAddLen = 0x01 + 0x01 + 0x02 + realDataLen;
        // For repeated item types the last value wins, except address items, which accumulate in
        // addrList.
        ArrayList addrList = new ArrayList();
        byte[] hwAddr = new byte[6];
        String hostname = "unknown";
        String domain = "";
        byte[] auth1 = null;
        String model_id = "";
        String essid = "";
        long uptime = -1;
        int wmode = LiteStationDevice.WMODE_UNDEFINED;
        byte[] auth2 = null;
        while (offset < maxAddLen) {
            // Fewer than three remaining bytes cannot hold an item header, so such trailing bytes
            // reject the whole packet.
            if ((offset + 0x01 + dataLen.length) > maxAddLen) {
                return null;
            }
            final int dataType = data[offset++];
            System.arraycopy(data, offset, dataLen, 0x00, dataLen.length);
            offset += dataLen.length;
            final int length = Util.bytes2int(dataLen);
            if ((offset + length) > maxAddLen) {
                log.fine(String.format("Invalid length (%d) for item %s", length, dataType));
                return null;
            }

            log.finest(String.format("Item type: %s length: %d", dataType, length));
            byte[] content = new byte[length];
            System.arraycopy(data, offset, content, 0x00, content.length);

            switch (dataType) {
                case 1: //mac addr
                    if (content.length == 6) {
                        System.arraycopy(content, 0x00, hwAddr, 0x00, content.length);
                        log.finest(String.format("", Util.formatHwAddr(hwAddr)));
                    }
                    break;
                case 2: //mac addr with ip addr
                    // Only a 10-byte item is used: 6 bytes of MAC, then 4 bytes of IPv4 address.
                    // Each such item adds one NetAddress in arrival order.
                    if (content.length == 10) {
                        byte[] mac = new byte[6];
                        byte[] addr = new byte[4];
                        System.arraycopy(content, 0x00, mac, 0x00, mac.length);
                        System.arraycopy(content, 6, addr, 0x00, addr.length);
                        InetAddress inetAddr;
                        try {
                            inetAddr = InetAddress.getByAddress(addr);
                            LiteStationDevice.NetAddress naddr = new LiteStationDevice.NetAddress(mac, inetAddr);
                            addrList.add(naddr);
                            log.finest(String.format("", Util.formatHwAddr(naddr.getHwaddr()), naddr.getInetAddress().getHostAddress()));
                        } catch (UnknownHostException e) {
                            //noop
                        }
                    }
                    break;
                case 3: //fwversion
                    // This text becomes the firmware string given to the LiteStationDevice
                    // constructor, which splits it with FirmwareVersion.parse.
                    hostname = new String(content).trim();
                    log.finest(String.format("", hostname));
                    break;
                case 13: //essid
                    essid = new String(content);
                    log.finest(String.format(" essid: '%s'", essid));
                    break;
                case 14: //wmode
                    wmode = Util.bytes2int(content);
                    log.finest(String.format(" wmode: '%d'", wmode));
                    break;
                case 11: //hostname
                    // Kept as domain and later passed to setHostname on the built device.
                    domain = new String(content);
                    log.finest(String.format(" hostname: '%s'", domain));
                    break;
                case 6: //username
                    log.finest(String.format(" username: '%s'", new String(content)));
                    break;
                case 7: //salt
                    auth2 = Util.copyOf(content, content.length);
                    log.finest(String.format(" salt: [%s]", Util.toHexString(auth2)));
                    break;
                case 8: //challenge
                    auth1 = Util.copyOf(content, content.length);
                    log.finest(String.format(" challenge: [%s]", Util.toHexString(auth1)));
                    break;
                case 23: //default config flag
                   // Only the value 1 sets the flag; any other value clears it.
                   int bbb =  Util.bytes2int(content);
                   if(bbb==1)
                     isDefault =true;
           		   else
           		     isDefault =false;
           			Log.d("LiteStationQueryServer", "isDefault = " + isDefault +", hostname = " +domain);
           			break;
                case 10: //uptime
                    // Applied only if greater than zero, so a missing item (-1) or a value of 0
                    // leaves setUptime uncalled.
                    uptime = Util.bytes2int(content);
                    log.finest(String.format(" uptime: [%s] [%d]", Util.toUptimeString(uptime), uptime));
                    break;
                case 0x00c:
                    // A non-empty model id replaces the product name derived from the firmware
                    // string.
                    model_id = new String(content);
                    log.finest(String.format(" platform: '%s'", model_id));
                    break;
                default:
                    String currItemName = Util.toHexString(content);
                    log.finest(String.format("", dataType, currItemName));
            }

            offset += content.length;
        }

        // Byte 1 of the header decides the outcome: 0x00 and 0x09 describe a device, and 0x02
        // completes a pending challenge. Any other value returns null after the items have been
        // read.
        switch (version) {
            case 0x09:
            case 0x00: {
                // A device needs at least one address item. The first one supplies the device IP,
                // and all of them, including the first, go into its address list.
                if (addrList.size() == 0) {
                    return null;
                }

                LiteStationDevice.NetAddress first = (LiteStationDevice.NetAddress) addrList.get(0);
                try {
                	
                	
                    LiteStationDevice dev = new LiteStationDevice(hwAddr, first.getInetAddress(), hostname, 0x01);
                	
                    if (uptime > 0) dev.setUptime(uptime);
                    dev.setHostname(domain);
                    if (model_id != null && model_id.length() > 0) {
                        dev.setProduct(LiteStationDevice.getProductName(model_id));
                    }
                    for (int x = 0; x < addrList.size(); x++) {
                        dev.addNetAddress((LiteStationDevice.NetAddress) addrList.get(x));
                    }
                    dev.setWirelessMode(wmode);
                    dev.setEssid(essid);
                    dev.setIsDefault(isDefault);
                    return dev;
                } catch (Exception e) {
                    return null;
                }
            }
            case 0x02: {
                // The loop does not stop at a match, so when several pending challenge commands
                // carry this MAC, the last one listed is used.
                LiteStationChallengeCommand cmd = null;
                for (int x = 0; x < commands.size(); x++) {
                    DeviceCommand acmd = (DeviceCommand) commands.get(x);
                    if (acmd.getDevice() != null && Arrays.equals(hwAddr, acmd.getDevice().getHwaddr())) {
                        if (acmd instanceof LiteStationChallengeCommand) cmd = (LiteStationChallengeCommand) acmd;
                    }
                }

                // The command leaves the pending list only when both salt and challenge arrived.
                // If it had no challenge yet, executeCommand sends it again with the response
                // attached and records it again; if it already had one, it is simply dropped.
                if (cmd != null && auth2 != null && auth1 != null) {
                    commands.remove(cmd);

                    if (!cmd.hasChallenge()) {
                        LiteStationChallengeCommand.LiteStationChallengeResponse challenge = new LiteStationChallengeCommand.LiteStationChallengeResponse(auth2, auth1);
                        cmd.setChallenge(challenge);

                        try {
                            executeCommand(cmd);
                        } catch (Exception e) {
                            log.info("Failed executing command completion");
                        }

                    }
                }

                return null;
            }
            default:
                log.finest("Command not yet supported.");
        }

        return null;
    }

    /**
     * Fixed layout: byte 0 is 0, bytes 1-6 hold the MAC, 7-10 the IPv4 address, 11-14 the string
     * length, then the string. Example: a length of 5 with at least 20 bytes present reads bytes
     * 15-19. A zero length, or one that runs past the data, leaves "unknown". The string is passed
     * to the constructor as the firmware string.
     */
    protected Device parseVersion0Packet(byte[] data, int length) {
        if (length < 15 || data[0x00] != 0x00) {
            return null;
        }
        final byte hwaddr[] = new byte[6];
        System.arraycopy(data, 0x01, hwaddr, 0x00, hwaddr.length);
        int offset = 0x01 + hwaddr.length;
        final byte ip[] = new byte[4];
        System.arraycopy(data, offset, ip, 0x00, ip.length);
        InetAddress ipaddr = null;
        try {
            ipaddr = InetAddress.getByAddress(ip);
        } catch (UnknownHostException e) {
        }
        offset += ip.length;

        final byte strLen[] = new byte[4];
        System.arraycopy(data, offset, strLen, 0x00, strLen.length);
        offset += strLen.length;

        int realStrLen = Util.bytes2int(strLen);
        String result = "unknown";
        if (realStrLen > 0 && data.length >= (offset + realStrLen)) {
            final byte str[] = new byte[realStrLen];
            System.arraycopy(data, offset, str, 0x00, str.length);
            offset += str.length;

            result = new String(str).trim();
        }

        return (ipaddr != null) ? new LiteStationDevice(hwaddr, ipaddr, result) : null;
    }
}
