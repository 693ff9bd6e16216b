/*
 * Stand-in for the device SDK (com.draralia): one simulated device. What it is (type, model,
 * channels, online, where it stands) comes from the replacement server's device list; what it
 * holds itself (SD card and its recordings, presets, detection areas, buzzer, watering, curtain,
 * door light, lock and fingerprints, fan, pan and tilt, Bluetooth pairing, call) changes with the
 * commands it gets, and its replies are read from that state.
 */
package com.draralia;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Models one simulated device against a clock passed in as now. update copies the listed fields
 * from a server list entry and keeps the old value where a key is absent, except bound, lan,
 * wifi_setup and talk_enable, which fall back to fixed defaults; lock_switch is taken only while
 * lockSwitch is still -1. The query and operate methods read and change the device's own state. SD
 * recordings are never stored: slices derives at most one clip an hour from the id's hash, the
 * date and the hour, clipped to the last seven days, the last format and now, and sdUsed and
 * recordedAt are built on slices. Timed actions keep start or end times that are resolved against
 * now when read.
 */
final class SimDevice {

    static final long DAY = 24L * 3600 * 1000;
    /** how far back the SD card holds recordings */
    static final int SD_DAYS = 7;
    /** recording bit rate, in MB a second */
    static final float SD_RATE = 0.0625f;
    static final long FORMAT_TIME = 8000;
    static final long REBOOT_TIME = 15000;
    static final long CURTAIN_TIME = 8000;
    static final long ENROLL_TIME = 6000;
    static final int PTZ_STEP = 8;

    final String id;
    final int seed;

    // from the server's device list
    boolean listed;
    int platform;
    int type;
    String model = "";
    String name = "";
    int channels = 1;
    boolean online = true;
    boolean bound = true;
    boolean lan = true;
    boolean wifiSetup;
    boolean talkEnabled = true;
    String mac = "";
    int sdCard;
    float sdTotal = 16000f;
    JSONObject record = new JSONObject();

    // its own state
    long createdAt = System.currentTimeMillis();
    long offlineUntil;
    long formattedAt;
    long formatDoneAt;
    final Map<String, List<String>> presets = new HashMap<String, List<String>>();
    final Map<Integer, String> areas = new HashMap<Integer, String>();
    final Set<String> buzzing = new HashSet<String>();
    final Map<Integer, long[]> watering = new LinkedHashMap<Integer, long[]>();
    int curtainOp;
    int screenOp;
    long curtainUntil;
    long screenUntil;
    final int[] doorLight = new int[7];
    String doorLightNum = "";
    int lockSwitch = -1;
    long enrollStart;
    String enrolledFinger;
    final List<String> fingers = new ArrayList<String>();
    int fanMode;
    long fanUntil;
    long pairingUntil;
    int pan;
    int tilt;
    int ptzDirection;
    long ptzSince;
    String lastVoice;
    int callState;
    long heardSince;
    int lanPort;
    /** talk audio the device's speaker plays, heard again by its microphone */
    final ArrayBlockingQueue<byte[]> speaker = new ArrayBlockingQueue<byte[]>(50);

    SimDevice(String id) {
        this.id = id;
        this.seed = id.hashCode();
    }

    void update(JSONObject item, int platform) {
        listed = true;
        record = item;
        this.platform = platform;
        type = item.optInt("device_type", type);
        model = item.optString("device_model", model);
        name = item.optString("device_name", name);
        channels = Math.max(1, item.optInt("device_channel", channels));
        online = item.optInt("device_online", online ? 1 : 0) != 0;
        bound = item.optInt("bound", 1) != 0;
        lan = item.optInt("lan", 1) != 0;
        wifiSetup = item.optInt("wifi_setup", 0) != 0;
        talkEnabled = item.optInt("talk_enable", 1) != 0;
        mac = item.optString("device_mac", mac);
        sdCard = item.optInt("sd_card", sdCard);
        sdTotal = (float) item.optDouble("sd_total", sdTotal);
        if (lockSwitch == -1 && item.has("lock_switch")) {
            lockSwitch = item.optInt("lock_switch");
        }
    }

    boolean isOnline(long now) {
        return listed && online && now >= offlineUntil;
    }

    // ---- SD card ----

    int sdStatus(long now) {
        if (sdCard != 0) {
            return 1;
        }
        return now < formatDoneAt ? 3 : 0;
    }

    /**
     * The recordings of one local day, clipped to what the card still holds: {start, end, type}
     * in seconds since that day's midnight.
     */
    List<int[]> slices(Calendar day, long now) {
        List<int[]> list = new ArrayList<int[]>();
        if (sdStatus(now) != 0) {
            return list;
        }
        Calendar midnight = (Calendar) day.clone();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long base = midnight.getTimeInMillis();
        long from = Math.max(formattedAt, Math.max(createdAt, now) - SD_DAYS * DAY);
        int dayKey = midnight.get(Calendar.YEAR) * 400 + midnight.get(Calendar.DAY_OF_YEAR);
        for (int hour = 0; hour < 24; hour++) {
            int mix = Math.abs((seed ^ (dayKey * 31 + hour * 7919)) % 1000);
            if (mix % 5 == 0) {
                continue;
            }
            int start = hour * 3600 + (mix % 30) * 60;
            int length = (5 + mix % 11) * 60;
            long startMs = base + start * 1000L;
            long endMs = base + (start + length) * 1000L;
            if (endMs <= from || startMs >= now) {
                continue;
            }
            int clippedStart = (int) ((Math.max(startMs, from) - base) / 1000);
            int clippedEnd = (int) ((Math.min(endMs, now) - base) / 1000);
            if (clippedEnd > clippedStart) {
                list.add(new int[]{clippedStart, clippedEnd, mix % 3 == 0 ? 1 : 0});
            }
        }
        return list;
    }

    float sdUsed(long now) {
        if (sdStatus(now) != 0) {
            return 0f;
        }
        long seconds = 0;
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        for (int i = 0; i <= SD_DAYS; i++) {
            for (int[] slice : slices(day, now)) {
                seconds += slice[1] - slice[0];
            }
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        return Math.min(sdTotal * 0.95f, seconds * SD_RATE);
    }

    /**
     * The time (ms) at or after t where recorded play can go on, within t's day and the days up
     * to now; -1 when there is none.
     */
    long recordedAt(long t, long now) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(t);
        while (day.getTimeInMillis() <= now + DAY) {
            Calendar midnight = (Calendar) day.clone();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            long base = midnight.getTimeInMillis();
            for (int[] slice : slices(day, now)) {
                long start = base + slice[0] * 1000L;
                long end = base + slice[1] * 1000L;
                if (t < end) {
                    return Math.max(t, start);
                }
            }
            day = midnight;
            day.add(Calendar.DAY_OF_MONTH, 1);
            t = day.getTimeInMillis();
        }
        return -1;
    }

    // ---- remote operations ----

    String sdQuery(long now) throws JSONException {
        int status = sdStatus(now);
        float used = sdUsed(now);
        JSONObject reply = new JSONObject();
        reply.put("sd_card", status);
        reply.put("used", used);
        reply.put("free", status == 0 ? sdTotal - used : 0f);
        reply.put("desc", "sd query ok");
        return reply.toString();
    }

    String presetAdd(String passive, String name) {
        List<String> names = presetList(passive);
        if (name == null || name.length() == 0 || names.contains(name)) {
            return null;
        }
        names.add(name);
        return name;
    }

    String presetRename(String passive, String from, String to) {
        List<String> names = presetList(passive);
        int at = names.indexOf(from);
        if (at < 0 || to == null || to.length() == 0 || (!to.equals(from) && names.contains(to))) {
            return null;
        }
        names.set(at, to);
        return to;
    }

    private List<String> presetList(String passive) {
        String key = passive == null ? "" : passive;
        List<String> names = presets.get(key);
        if (names == null) {
            names = new ArrayList<String>();
            presets.put(key, names);
        }
        return names;
    }

    String area(int channel) throws JSONException {
        String stored = areas.get(channel);
        JSONObject area;
        if (stored != null) {
            area = new JSONObject(stored);
        } else {
            area = new JSONObject();
            area.put("x", 0);
            area.put("y", 0);
            area.put("width", 1);
            area.put("height", 1);
            area.put("channel", channel);
        }
        area.put("desc", "get detection area ok");
        return area.toString();
    }

    /**
     * The running watering tasks, as the JSON array text the app reads from result_tasks.
     */
    String wateringTasks(long now) throws JSONException {
        JSONArray tasks = new JSONArray();
        for (Map.Entry<Integer, long[]> entry : new ArrayList<Map.Entry<Integer, long[]>>(watering.entrySet())) {
            long[] run = entry.getValue();
            long elapsed = (now - run[0]) / 1000;
            if (elapsed >= run[1]) {
                watering.remove(entry.getKey());
                continue;
            }
            JSONObject task = new JSONObject();
            task.put("hole_id", entry.getKey());
            task.put("watering", 1);
            task.put("from", 0);
            task.put("water_time", run[1]);
            task.put("run_time", elapsed);
            tasks.put(task);
        }
        return tasks.toString();
    }

    String curtain(long now) throws JSONException {
        JSONObject status = new JSONObject();
        status.put("curtain_status", now < curtainUntil ? curtainOp : 0);
        status.put("screen_status", now < screenUntil ? screenOp : 0);
        status.put("desc", "get curtain ok");
        return status.toString();
    }

    void curtainOperate(int op, int part, long now) {
        // 0 stops, 1 opens, 2 closes; part 1 is the curtain, 2 the sheer
        long until = op == 0 ? now : now + CURTAIN_TIME;
        if (part == 2) {
            screenOp = op;
            screenUntil = until;
        } else {
            curtainOp = op;
            curtainUntil = until;
        }
    }

    int fingerprintStatus(long now) {
        if (enrollStart == 0) {
            return enrolledFinger != null ? 1 : 0;
        }
        if (now - enrollStart < ENROLL_TIME) {
            return 2;
        }
        enrollStart = 0;
        enrolledFinger = String.valueOf(fingers.size() + 1);
        while (fingers.contains(enrolledFinger)) {
            enrolledFinger = String.valueOf(Integer.parseInt(enrolledFinger) + 1);
        }
        fingers.add(enrolledFinger);
        return 1;
    }

    int fanRemain(long now) {
        return fanMode == 0 || now >= fanUntil ? 0 : (int) ((fanUntil - now) / 1000);
    }

    /**
     * Moves the view while a pan or tilt runs: 1 left, 2 right, 3 up, 4 down.
     */
    void ptzAdvance(long now) {
        if (ptzDirection == 0) {
            return;
        }
        int steps = (int) ((now - ptzSince) / 100);
        if (steps <= 0) {
            return;
        }
        ptzSince += steps * 100L;
        int delta = steps * PTZ_STEP;
        switch (ptzDirection) {
            case 1:
                pan = Math.max(-1800, pan - delta);
                break;
            case 2:
                pan = Math.min(1800, pan + delta);
                break;
            case 3:
                tilt = Math.max(-400, tilt - delta);
                break;
            case 4:
                tilt = Math.min(400, tilt + delta);
                break;
            default:
                break;
        }
    }

    /**
     * One line of the LAN search or Wi-Fi setup result.
     */
    JSONObject lanInfo() throws JSONException {
        int category;
        switch (type) {
            case 1:
                category = 0x050000;
                break;
            case 2:
                category = 0x040000;
                break;
            default:
                category = 0;
                break;
        }
        JSONObject info = new JSONObject();
        info.put("device_id", id);
        info.put("dev_type", category | (type & 0xFFFF));
        info.put("dev_name", model);
        info.put("ip", "127.0.0.1");
        info.put("port", lanPort);
        info.put("channel_count", channels);
        info.put("device_mac", mac);
        return info;
    }
}
