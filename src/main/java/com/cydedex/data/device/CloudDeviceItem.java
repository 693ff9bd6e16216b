/*
 * Cloud service subscription record for one device channel, holding pay type, time window, status,
 * pending flag and free period. Nson maps it to and from JSON. The constants give named codes for
 * pay types, service types, usage statuses, a bill failure and operations, though nothing in this
 * class checks fields against them.
 */
package com.cydedex.data.device;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class CloudDeviceItem extends BaseItem {

    private static final long serialVersionUID = 1;

    public static final int CLOUD_SERVICE_PAY_TYPE_NONE = 0;
    public static final int CLOUD_SERVICE_PAY_TYPE_MONTH = 1;
    public static final int CLOUD_SERVICE_PAY_TYPE_YEAR = 2;
    public static final int CLOUD_SERVICE_TYPE_NONE = 0;
    public static final int CLOUD_SERVICE_TYPE_7_DAY = 1;
    public static final int CLOUD_SERVICE_TYPE_30_DAY = 2;
    /**
     * Code 6 is taken by this constant, so the usage-status codes run from 0 to 5 and then 7.
     */
    public static final int CLOUD_BILL_PAY_FAIL = 6;
    public static final int CLOUD_USING_STATUS_NOT_SUBSCRIBE = 0;
    public static final int CLOUD_USING_STATUS_FREE_TRIALING = 1;
    public static final int CLOUD_USING_STATUS_FREE_DEADLINE = 2;
    public static final int CLOUD_USING_STATUS_HAS_BOUGHT = 3;
    public static final int CLOUD_USING_STATUS_CHARGE_SUBCVRIBED = 4;
    public static final int CLOUD_USING_STATUS_CHARGE_CANCEL_SUBCVRIBE = 5;
    public static final int CLOUD_USING_STATUS_CHARGE_END = 7;
    public static final int CLOUD_SERVICE_OPERATION_ADD = 1;
    public static final int CLOUD_SERVICE_OPERATION_MODIFY = 2;
    public int status;
    public int hint;
    public int support_cvr;
    public int type;
    public String physical_id = "";    //设备id
    public int id;        //设备编号
    public String device_name = "";   //设备名称
    public int device_type;
    public long start_time;        //起始时间
    public long end_time;            //终止时间
    public String pic_url = "";            //图片
    public int pay_type;             //收费类型：包月包年
    public long next_time;       //下次付费时间
    public String message = "";            //附加
    public int channel_id;               //通道
    public int pending;                  //是否是待处理交易；0表示不是待处理交易；1表示是待处理交易
    public int free_period;//免费试用期

    public boolean fromJsonObj(JSONObject json) {
        boolean ret = true;
        try {
            // Any exception from the mapping is printed and turned into false, so createFromJson
            // returns null for this input.
            Nson.fromJson(this, json);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public JSONObject toJsonObj() {
        // Starts from BaseItem's empty object, so a throwing Nson.toJson still returns a non-null,
        // empty result.
        JSONObject json = super.toJsonObj();
        try {
            json = Nson.toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }


    /**
     * Returns null for a null obj or a failed parse.
     */
    public static CloudDeviceItem createFromJson(JSONObject obj) {
        return BaseItem.createFromJson(CloudDeviceItem.class, obj);
    }
}
