/*
 * Models one discovered radio or router. The constructor splits the firmware string it receives
 * into product, architecture, version, revision, date and time through the nested FirmwareVersion
 * parser, and maps the product token to a display name through the TYPES prefix table. After
 * construction a reply parser adds the other details it read: any number of hardware/IP address
 * pairs, the network name, the wireless mode and the default-configuration flag. The static
 * lookups getProductName and getWirelessModeName need no instance.
 */
package com.alvavia.discovery.net;

import com.alvavia.discovery.Util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class LiteStationDevice extends Device {

    /**
     * Mode codes 0 to 6 double as indexes into WMODE_NAMES, so their values and that array's order
     * must stay in step; -1 marks a mode that was never reported.
     */
    public static final int WMODE_UNDEFINED = -1;
    public static final int WMODE_AUTO = 0;
    public static final int WMODE_ADHOC = 1;
    public static final int WMODE_MANAGED = 2;
    public static final int WMODE_MASTER = 3;
    public static final int WMODE_REPEATER = 4;
    public static final int WMODE_SECONDARY = 5;
    public static final int WMODE_MONITOR = 6;

    /**
     * Only rows with a non-empty prefix take part in lookups, so rows with an empty prefix are
     * never matched. Among matching rows the first one wins, so a longer prefix must sit above any
     * shorter prefix it begins with.
     */
    protected static final String TYPES[][] = new String[][]{
            //product prefix, display name
            new String[]{"AB5-GPS", "Airbeam 5 GPS"},
            new String[]{"P5X-GPS", "PowerBridge M5 X3 GPS"},
            new String[]{"R5X-GPS", "Rocket M5 X3 GPS"},
            new String[]{"R36-GPS", "Rocket M365 GPS"},
            new String[]{"RM3-GPS", "Rocket M3 GPS"},
            new String[]{"R2N-GPS", "Rocket M2 GPS"},
            new String[]{"R5N-GPS", "Rocket M5 GPS"},
            new String[]{"R5T-GPS", "Rocket M5 Titanium GPS"},
            new String[]{"R9N-GPS", "Rocket M900 GPS"},
            new String[]{"", ""},
            new String[]{"", "Bullet5 HP"},
            new String[]{"", "PicoStation2 HP"},
            new String[]{"", "LiteStation2"},
            new String[]{"", "PowerStation2"},
            new String[]{"", "NanoStation2"},
            new String[]{"", "MiniStation2"},
            new String[]{"", "TravelStation2"},
            new String[]{"", "Bullet2"},
            new String[]{"", "Bullet2 Hi-Power"},
            new String[]{"", "BulletStation2 Mini"},
            new String[]{"", "NanoStation2 L"},
            new String[]{"", "LiteStation9"},
            new String[]{"", "PicoStation2"},
            new String[]{"", ""},
            new String[]{"", "LiteStation5"},
            new String[]{"", "PowerStation5"},
            new String[]{"", "NanoStation5"},
            new String[]{"", "WispStation5"},
            new String[]{"", "Bullet5"},
            new String[]{"", "NanoStation5 L"},
            new String[]{"", "PicoStation5"},
            new String[]{"", "NanoStation3"},
            new String[]{"", "airGateway"},
            new String[]{"", "LiteStation M25"},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", "mFi mPort Serial"},
            new String[]{"", "mFi mPower Mini"},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", "mFi mPower Mini"},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", "mFi mOutlet"},
            new String[]{"", "mFi mSwitch"},
            new String[]{"", "mFi mDimmer"},
            new String[]{"", "EdgeRouter"},
            new String[]{"ERLite-3", "EdgeRouter Lite"},
            new String[]{"", "NanoStation M2"},
            new String[]{"", "NanoStation M5"},
            new String[]{"", "NanoStation M6"},
            new String[]{"", "Rocket M2"},
            new String[]{"", "Rocket M2 Titanium"},
            new String[]{"", "Rocket M5"},
            new String[]{"", "Bullet M2"},
            new String[]{"", "Bullet M2 Titanium"},
            new String[]{"", "Bullet M5"},
            new String[]{"", "Bullet M5 Titanium"},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", "PicoStation M2"},
            new String[]{"", "PicoStation M5"},
            new String[]{"", ""},
            new String[]{"", "NanoStation Loco M2"},
            new String[]{"", "NanoStation Loco M5"},
            new String[]{"", "LiteStation M25"},
            new String[]{"", "PowerAP N"},
            new String[]{"", ""},
            new String[]{"", "AirRouter"},
            new String[]{"", "AirMax Gateway"},
            new String[]{"", "PowerBridge M5"},
            new String[]{"", "NanoBridge M5"},
            new String[]{"", "NanoBridge M2"},
            new String[]{"", "Rocket M3"},
            new String[]{"", "NanoStation M3"},
            new String[]{"", "PowerBridge M3"},
            new String[]{"", "NanoBridge M3"},
            new String[]{"", "Rocket M365"},
            new String[]{"", "NanoStation M365"},
            new String[]{"", "PowerBridge M365"},
            new String[]{"", "NanoBridge M365"},
            new String[]{"", "Rocket M900"},
            new String[]{"", "NanoStation Loco M900"},
            new String[]{"", "NanoStation M900"},
            new String[]{"", "NanoBridge M900"},
            new String[]{"", "PowerBridge M10"},
            new String[]{"", "PowerBridge M5"},
            new String[]{"", "LiteStation M5"},
            new String[]{"", "WispStation M5"},
            new String[]{"", "3G Station"},
            new String[]{"", "3G Station Professional"},
            new String[]{"", "3G Station Outdoor"},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""},
            new String[]{"", ""}};

    /**
     * Indexed directly by the WMODE_ constant value; for example WMODE_MANAGED (2) gives
     * "station".
     */
    private static final String[] WMODE_NAMES = {"auto",
            "adhoc",
            "station",
            "",
            "repeater",
            "secondary",
            "monitor"};

    /**
     * Scans TYPES top to bottom and returns the display name of the first row whose non-empty
     * prefix starts typeId. With no match the id itself comes back, so an unknown model keeps its
     * raw name. typeId must not be null, because startsWith is called on it at the first row.
     */
    public static String getProductName(String typeId) {
        for (int x = 0; x < TYPES.length; x++) {
            if (TYPES[x][0].length() > 0 && typeId.startsWith(TYPES[x][0])) return TYPES[x][1];
        }
        return typeId;
    }

    /**
     * Only the seven defined codes reach the array lookup; WMODE_UNDEFINED (-1) and any other
     * value fall through to "unknown", so a bad code cannot index outside WMODE_NAMES.
     */
    public static String getWirelessModeName(int modeID) {
        switch (modeID) {
            case WMODE_AUTO:
            case WMODE_ADHOC:
            case WMODE_MANAGED:
            case WMODE_MASTER:
            case WMODE_REPEATER:
            case WMODE_SECONDARY:
            case WMODE_MONITOR:
                return WMODE_NAMES[modeID];
            default:
                return "unknown";
        }
    }

    /**
     * Passes type 0 to the full constructor; the version-1 reply parser uses the full constructor
     * with type 1.
     */
    public LiteStationDevice(byte[] hwaddr, InetAddress ip, String hostname) {
        this(hwaddr, ip, hostname, 0x00);
    }

    /**
     * hostname carries the firmware string: it is passed to Device and then parsed for the version
     * fields.
     */
    public LiteStationDevice(byte[] hwaddr, InetAddress ip, String hostname, int type) {
        super(hostname, hwaddr, ip, hostname, type);
        // With a null string the firmware fields stay unset and fwVersion stays null.
        if (hostname == null) return;
        // Example: "ab.cd.1.2.3.r.d.t" gives short version "1.2.3", build number "r" and a product
        // looked up from "ab". A string with fewer than six dot-separated parts yields "Unknown"
        // for both product and version.
        fwVersion = FirmwareVersion.parse(hostname);
        this.shortVersion = fwVersion.getVersion();
        this.version = fwVersion.toSimpleVersion();
        this.buildNumber = fwVersion.getBuildNumber();
        this.product = getProductName(fwVersion.getProduct());
    }

    /**
     * Keeps NetAddress entries in the order they were added; the reply parser passes the first
     * entry's address to the constructor as the device IP.
     */
    protected ArrayList netAddresses = new ArrayList();
    public static class NetAddress {
        public NetAddress(byte[] hwaddr, InetAddress addr) {
            // The constructor stores the result of Util.copyOf(hwaddr, 6), while setHwaddr stores
            // the caller's array as given.
            this.hwaddr = Util.copyOf(hwaddr, 6);
            this.inetAddress = addr;
        }

        public byte[] getHwaddr() {
            return hwaddr;
        }

        public void setHwaddr(byte[] hwaddr) {
            this.hwaddr = hwaddr;
        }

        public InetAddress getInetAddress() {
            return inetAddress;
        }

        public void setInetAddress(InetAddress inetAddress) {
            this.inetAddress = inetAddress;
        }

        private byte hwaddr[];
        private InetAddress inetAddress;
    }

    public void addNetAddress(NetAddress addr) {
        netAddresses.add(addr);
    }

    public void addNetAddress(byte[] hwaddr, InetAddress addr) {
        addNetAddress(new NetAddress(hwaddr, addr));
    }

    /**
     * A read-only view of the live list: later addNetAddress calls show through it, but callers
     * cannot add or remove entries.
     */
    public List getNetAddresses() {
        return Collections.unmodifiableList(netAddresses);
    }

    protected FirmwareVersion fwVersion = null;

    /**
     * Splits a dot-separated firmware string of the form product.arch.version.revision.date.time,
     * where the version part may itself contain dots.
     */
    protected static class FirmwareVersion {

        /**
         * StringTokenizer treats this as a delimiter set and returns no empty tokens, so "a..b"
         * counts as two tokens.
         */
        private static String SEPARATOR = ".";

        private String product = "";
        private String arch = "";
        private String version = "";
        private String revision = "";
        private String date = "";
        private String time = "";

        private FirmwareVersion() {

        }

        /**
         * The first two tokens become product and architecture, and the last three become
         * revision, date and time. Whatever lies between is rejoined with dots as the version.
         * Example with 8 tokens "ab.cd.1.2.3.r.d.t": count drops to 6, toCopy is 3, and version
         * becomes "1.2.3". Six tokens is the minimum and gives a one-token version.
         */
        public static FirmwareVersion parse(String hostname) {
            FirmwareVersion fwVersion = new FirmwareVersion();
            StringTokenizer st = new StringTokenizer(hostname, SEPARATOR);
            int count = st.countTokens();
            // Too few tokens to fill every field: product, arch and version become "Unknown",
            // while revision, date and time stay empty.
            if (count < 6) {
                fwVersion.product = "Unknown";
                fwVersion.arch = "Unknown";
                fwVersion.version = "Unknown";

                return fwVersion;
            }
            fwVersion.product = st.nextToken();
            fwVersion.arch = st.nextToken();

            count -= 2;

            //everything except the trailing revision, date and time forms the version
            int toCopy = count - 3;

            StringBuffer value = new StringBuffer();
            for (int x = 0; x < toCopy; x++) {
                value.append(st.nextToken());
                // A dot goes between tokens but not after the last one, so the rejoined version
                // has no trailing separator.
                if ((x + 1) != toCopy) value.append(SEPARATOR);
            }
            fwVersion.version = value.toString();

            fwVersion.revision = st.nextToken();
            fwVersion.date = st.nextToken();
            fwVersion.time = st.nextToken();

            return fwVersion;
        }

        public String getProduct() {
            return product;
        }

        public String getArch() {
            return arch;
        }

        public String getVersion() {
            return version;
        }

        public String getRevision() {
            return revision;
        }

        public String getDate() {
            return date;
        }

        public String getTime() {
            return time;
        }

        /**
         * Example: version "1.2-x" with revision r, date d and time t gives "1.2-x.r.d.t", while
         * "1.2" is returned as it is. A dash at position 0 does not count, because indexOf must
         * return more than 0.
         */
        public String toSimpleVersion() {
            StringBuffer sb = new StringBuffer(version);
            //versions containing a dash get the full build details appended
            if (version.indexOf('-', 0) > 0) {
                sb.append('.').append(revision).append('.').append(date).append('.').append(time);
            }
            return sb.toString();
        }

        public String getBuildNumber() {
            StringBuffer sb = new StringBuffer(revision);
            return sb.toString();
        }

        /**
         * Joins all six fields with dots. After a short input this reads
         * "Unknown.Unknown.Unknown..." because the last three fields are empty.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer(product);
            sb.append('.').append(arch).append('.').append(version)
                    .append('.').append(revision).append('.').append(date)
                    .append('.').append(time);

            return sb.toString();
        }

    }

    /**
     * Empty until set; the reply parser stores the text of the network-name item here.
     */
    protected String essid = "";

    public String getEssid() {
        return essid;
    }

    public void setEssid(String essid) {
        this.essid = essid;
    }

    /**
     * Stays WMODE_UNDEFINED until a reported code is stored. The setter does no range check;
     * getWirelessModeName reports out-of-range values as "unknown".
     */
    protected int wirelessMode = WMODE_UNDEFINED;

    public int getWirelessMode() {
        return wirelessMode;
    }

    public void setWirelessMode(int wirelessMode) {
        this.wirelessMode = wirelessMode;
    }

    /**
     * The reply parser sets this to true only when the default-configuration item holds the value
     * 1.
     */
    private boolean mIsDefault = false;

    public void setIsDefault(boolean isDefault) {
        this.mIsDefault = isDefault;
    }

    public boolean getIsDefault() {
        return mIsDefault;
    }
}
