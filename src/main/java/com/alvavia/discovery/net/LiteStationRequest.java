/*
 * Builds an outgoing version-1 request: a 4-byte header holding version 1, the command byte and a
 * 2-byte payload length, followed by type-length-value items added with addItem.
 */
package com.alvavia.discovery.net;

import com.alvavia.discovery.Util;

import java.io.UnsupportedEncodingException;

class LiteStationRequest {
    private byte[] data = new byte[0x80];
    private static final int HEADER_SIZE = 0x04;

    private int length;

    public LiteStationRequest(byte command) {
        data[0x00] = 0x01;
        data[0x01] = command;
        length = HEADER_SIZE;
    }

    /**
     * The length is written high byte first, so values up to 65535 encode correctly; for example,
     * 300 becomes 1 and 44.
     */
    public void addItem(byte type, byte[] value) {
        if (value == null) return;
        final int dataLen = 0x01 + 0x02;
        final int toInsert = value.length + dataLen;
        final int itemLength = length + toInsert;

        if (itemLength > data.length) data = Util.copyOf(data, itemLength);

        data[length++] = type;
        data[length++] = (byte) (value.length / 256);
        data[length++] = (byte) (value.length % 256);
        System.arraycopy(value, 0x00, data, length, value.length);

        length = itemLength;
    }

    public void addItem(byte type, String value) {
        if (value == null) return;
        byte[] valcontents = null;
        try {
            valcontents = value.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e1) {
            valcontents = value.getBytes();
        }
        addItem(type, valcontents);
    }

    /**
     * Returns a copy trimmed to the used length, with the payload size written in; one item with a
     * 5-byte value gives length 12 and bytes 2-3 of 0 and 8.
     */
    public byte[] getData() {
        final byte ret[] = Util.copyOf(data, length);
        final int len = length - HEADER_SIZE;
        ret[0x02] = (byte) (len / 256);
        ret[0x03] = (byte) (len % 256);
        return ret;
    }
}
