/*
 * Keeps a process-wide static cache of hole items for whichever device was loaded last. loadHoles
 * hands any cached list to the listener at once, then asks DeviceApi for fresh status. On success
 * it rebuilds the cache from the reply's "data" array and reports it. getHole and updateHole read
 * and patch that same list.
 */
package com.cydedex.data.Irrigation;

import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HoleManager {
    private static ArrayList<HoleItem> holes = new ArrayList<>();

    /**
     * Copies only name and enabled onto every cached item with the same hole_id; an id that is not
     * in the cache changes nothing and is not added.
     */
    public static void updateHole(HoleItem hole) {
        for (HoleItem h : holes) {
            if (h.hole_id == hole.hole_id) {
                h.name = hole.name;
                h.enabled = hole.enabled;
            }
        }
    }

    public static HoleItem getHole(int hole_id) {
        for (HoleItem hole : holes) {
            if (hole.hole_id == hole_id) {
                return hole;
            }
        }
        // Null before the first successful load, or for an id the reply did not contain.
        return null;
    }

    public interface HoleListener {
        void onHolesLoaded(ArrayList<HoleItem> hs);

        void onHolesCached(ArrayList<HoleItem> hs);
    }
    static HoleListener listener;


    public static void loadHoles(String hubId, String subId, HoleListener holeListener) {
        // The listener is static, so a reply to an earlier call is delivered to whichever listener
        // was set most recently.
        listener = holeListener;
        if (!holes.isEmpty()) {
            listener.onHolesCached(holes);
        }
        DeviceApi.queryWaterHoleStatus(hubId, subId, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int error, JSONObject result) {
                if (ErrorCodes.isSuccessCode(error)) {
                    try {
                        // The cache is cleared before parsing, so a JSONException midway leaves
                        // only the holes parsed so far, and no listener is called.
                        holes.clear();
                        JSONArray jsonArray = result.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            holes.add(HoleItem.createFromJson((JSONObject) jsonArray.get(i)));
                        }
                        listener.onHolesLoaded(holes);
                        PermissionEventBus.post(new EventMessage(400));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On failure the listener gets null and the previous cache is kept as it was.
                    listener.onHolesLoaded(null);
                }
            }
        });
    }
}
