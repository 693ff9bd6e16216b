/*
 * Checks Nson's JSON mapping using TimeZoneItem and a model holding a map of SortDeviceItem.
 * Reading goes through TimeZoneItem.createFromJson and Nson.fromJson, and writing through
 * Nson.toJson. The tests cover keys with no field, keys absent from the text, null and static
 * fields, malformed text, null input, and map values read by their item's own factory.
 */
package com.obvelix.nson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydedex.data.SortDeviceItem;
import com.cydedex.data.TimeZoneItem;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** A server's time-zone entry read into the app's model and written back. */
public class NsonTest {

    @Test
    public void readsAnItemAndWritesItBack() throws Exception {
        // "extra" matches no field, and reading still succeeds.
        JSONObject json = new JSONObject("{\"timezone\":\"Asia/Kolkata\",\"offset\":\"+05:30\",\"desc_en\":\"India\",\"extra\":1}");
        TimeZoneItem item = TimeZoneItem.createFromJson(json);

        assertEquals("Asia/Kolkata", item.getTimezone());
        // "+05:30" gives 5 × 3600 + 30 × 60 = 19800 seconds.
        assertEquals(19800, item.getOffsetSeconds());
        assertNull(item.getDesc_zh());

        JSONObject back = Nson.toJson(item);
        assertEquals("+05:30", back.getString("offset"));
        assertEquals("India", back.getString("desc_en"));
        assertFalse("static fields are not written", back.has("serialVersionUID"));
        assertFalse("null fields are left out", back.has("desc_zh"));
    }

    @Test
    public void missingKeysKeepValuesAndBadTextThrows() throws Exception {
        TimeZoneItem item = new TimeZoneItem();
        item.setOffset("-01:00");
        // Only timezone is given, so the offset set above must survive the read.
        Nson.fromJson(item, "{\"timezone\":\"Atlantic/Azores\"}");
        assertEquals("-01:00", item.getOffset());
        assertEquals("Atlantic/Azores", item.getTimezone());

        try {
            Nson.fromJson(item, "{not json");
            // Reached only if no exception was thrown, and then it fails the test.
            assertTrue("expected a JSONException", false);
        } catch (JSONException expected) {
        }
        // A null model writes an empty object but a null string.
        assertEquals(0, Nson.toJson(null).length());
        assertNull(Nson.toJsonString(null));
    }

    /** A model with a map whose values are items read by their own factory. */
    public static class DeviceOrder {
        public Map<String, SortDeviceItem> order;
    }

    @Test
    public void aMapOfFactoryItemsReadsEachValue() throws Exception {
        DeviceOrder item = new DeviceOrder();
        // "order" arrives as an array of one-key objects, and each key becomes a map key; the
        // value under "home" is read into a SortDeviceItem.
        Nson.fromJson(item, "{\"order\":[{\"home\":{\"index\":2,\"physical_id\":\"CAM0001\"}}]}");
        assertEquals("CAM0001", item.order.get("home").physical_id);
    }
}
