/*
 * Holds one BLE packet as hex-string fields and joins type, length, sequence, reserved, optional
 * extra and data in that order into an upper-case hex payload. The header command, which has
 * extra, is sent through getPayload; the data chunks, which lack extra, are written through
 * getShortPayload.
 */
package com.cydedex.ui.devadd.bluetooth;

public class BleCommand {
    public String type;
    public String length;
    public String sequence;
    public String reserved;
    public String data;
    public String extra;
    public BleCommand(String type, String length, String sequence, String reserved, String extra, String data) {
        this.type = type;
        this.length = length;
        this.sequence = sequence;
        this.reserved = reserved;
        this.extra = extra;
        this.data = data;
    }

    public String getPayload() {
        String payload = type + length + sequence + reserved + extra + data;
        return payload.toUpperCase();
    }


    public BleCommand(String type, String length, String sequence, String reserved, String data) {
        this.type = type;
        this.length = length;
        this.sequence = sequence;
        this.reserved = reserved;
        this.data = data;
    }
    /**
     * Meant for commands from the five-argument constructor, where extra stays null and string
     * concatenation would otherwise insert the text null.
     */
    public String getShortPayload() {
        String payload = type + length + sequence + reserved + data;
        return payload.toUpperCase();
    }

    @Override
    public String toString() {
        return "类型：" + type + "   长度：" + length + "   序号：" + sequence + "   保留：" + reserved + "   内容：" + data;
    }
}
