/*
 * Holds extra device data as plain mutable containers: three Long-to-Integer maps created empty
 * with the object, three lists of string-keyed maps, and a byte count, all reached through getters
 * and setters that do no checking or copying. The Long-keyed maps are handed out directly, so
 * entries a caller adds through getMaxMap, getMinMap or getValueMap change this object's own
 * state.
 */
package com.cydedex.data.device;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceExtraData {


    private Map<Long, Integer> intMap = new HashMap<>();
    private Map<Long, Integer> newMap = new HashMap<>();
    private Map<Long, Integer> tryMap = new HashMap<>();

    public List<Map<String, String>> getStringMaps() {
        return stringMaps;
    }

    public void setStringMaps(List<Map<String, String>> stringMaps) {
        this.stringMaps = stringMaps;
    }

    public void setIntMaps(List<Map<String, Integer>> intMaps) {
        this.intMaps = intMaps;
    }

    public List<Map<String, Integer>> getIntMaps() {
        return intMaps;
    }

    private List<Map<String, Integer>> intMapsB;
    private List<Map<String, String>> stringMaps;
    private List<Map<String, Integer>> intMaps;
    private int byteCount;

    public void setByteCount(int byteCount) {
        this.byteCount = byteCount;
    }

    public int getByteCount() {
        return byteCount;
    }

    public void setIntMapsB(List<Map<String, Integer>> intMaps) {
        this.intMapsB = intMaps;
    }


    /**
     * getMaxMap returns intMap and getMinMap returns newMap; neither field has a setter, so both
     * always hold the maps created with the object.
     */
    public Map<Long, Integer> getMaxMap() {
        return intMap;
    }

    public Map<Long, Integer> getMinMap() {
        return newMap;
    }

    public Map<Long, Integer> getValueMap() {
        return tryMap;
    }

    /**
     * Replaces the map instance. References obtained earlier from getValueMap keep pointing at the
     * old map.
     */
    public void setValueMap(Map<Long, Integer> tryMap) {

        this.tryMap = tryMap;
    }
}
