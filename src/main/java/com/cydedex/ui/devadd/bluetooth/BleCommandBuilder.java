/*
 * Builds the hex text SSID, then F0 and the password if one is given, then F1 and the logged-in
 * user ID, and cuts it into 32-hex-character (16-byte) chunks. The header command announces how
 * many chunks follow, and buildDataCommands makes the D1 chunk packets numbered from 1. Both
 * methods rebuild the content themselves, so they must get the same arguments for the count to
 * match.
 */
package com.cydedex.ui.devadd.bluetooth;

import android.text.TextUtils;

import com.cydedex.manager.AccountManager2;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;

public class BleCommandBuilder {
    /**
     * One shared list that every buildDataCommands call clears and refills, so an earlier returned
     * list changes on the next call.
     */
    private static ArrayList<BleCommand> commands = new ArrayList<>();

    public static BleCommand buildHeaderCommand(String ssid, String pwd) {
        StringBuilder sb = new StringBuilder();
        String userID = AccountManager2.getLoginInfo().userId();

        if(pwd ==null || TextUtils.isEmpty(pwd)){
            sb.append(HexUtils.stringToHex(ssid))
                    .append("F1")
                    .append(HexUtils.stringToHex(userID));
        }else {
            sb.append(HexUtils.stringToHex(ssid))
                    .append("F0")
                    .append(HexUtils.stringToHex(pwd))
                    .append("F1")
                    .append(HexUtils.stringToHex(userID));
        }



        String content = sb.toString();//内容拼完之后
        // 头包：类型D0，携带数据包个数，其余用F填充
        int cno = content.length() / 32;
        if (content.length() % 32 != 0) {
            cno++;
        }

        // Sequence 0 becomes 00, and the chunk count goes in the extra field, e.g. 3 becomes 03.
        return new BleCommand("D0", "10", toEvenHex(0), "FF", toEvenHex(cno), "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
    }


    public static ArrayList<BleCommand> buildDataCommands(String ssid, String pwd) {
        StringBuilder sb = new StringBuilder();
        String userID = AccountManager2.getLoginInfo().userId();
        if(pwd ==null || TextUtils.isEmpty(pwd)){
            sb.append(HexUtils.stringToHex(ssid))
                    .append("F1")
                    .append(HexUtils.stringToHex(userID));
        }else {
            sb.append(HexUtils.stringToHex(ssid))
                    .append("F0")
                    .append(HexUtils.stringToHex(pwd))
                    .append("F1")
                    .append(HexUtils.stringToHex(userID));
        }
        String content = sb.toString();//内容拼完之后;
        Logger.info("ble", "总数据：" + content);
        commands.clear();
        int nums = content.length() / 32;//完整的D1命令个数
        int left = content.length() % 32;//剩余不足一包的长度
        BleCommand command;
        //前面的D1不需要补内容
        for (int i = 0; i < nums; i++) {
            //序号从1开始
            command = new BleCommand("D1", "10", toEvenHex(i + 1), "FF", content.substring(i * 32, (i + 1) * 32));
            commands.add(command);
        }
        //最后一包长度不够用F补齐
        if (left != 0) {
            String left_content = content.substring(nums * 32);
            // Length counts real bytes before padding: 6 leftover hex characters give 03, while
            // full chunks carry 10, which is 16 bytes.
            String length = toEvenHex(left_content.length() / 2);
            while (left_content.length() < 32) {
                left_content += "F";
            }
            //序号从1开始
            command = new BleCommand("D1", length, toEvenHex(nums + 1), "FF", left_content);
            commands.add(command);
        }

        return commands;
    }


    /**
     * Pads to an even digit count so the value fills whole bytes: 5 gives 05, 255 gives ff, 256
     * gives 0100. The payload getters upper-case it later.
     */
    public static String toEvenHex(int num) {
        String id = Integer.toHexString(num);
        if (id.length() % 2 == 1) {
            id = "0" + id;
        }
        return id;
    }
}
