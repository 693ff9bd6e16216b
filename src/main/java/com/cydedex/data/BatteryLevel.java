/*
 * Maps integer battery codes to battery levels in both directions. Each constant keeps its code,
 * value() returns that code, and valueOf(int) turns a code back into a constant.
 */
package com.cydedex.data;

/**
 * 电池容量等级枚举
 */
public enum BatteryLevel {
    /** 电池等级满电 */
    FULL(0),
    /** 电池等级大于80% */
    HIGH_80(1),
    /** 电池等级是低电量 */
    LOW(2),
    /** 电池等级空 */
    EMPTY(3),
    /** 不支持电池等级 */
    UNSUPPORT(-1),
    /** 电池等级大于75% */
    HIGH_75(4),
    /** 电池等级大于50% */
    HIGH_50(5);
    
    private int level;
    
    BatteryLevel(int level) {
        this.level = level;
    }
    
    public int value() {
        return level;
    }
    
    /**
     * Any code outside 0 to 5, including -1, maps to UNSUPPORT. For example, valueOf(4) gives
     * HIGH_75.
     */
    public static BatteryLevel valueOf(int level) {
        switch (level) {
        case 0:
            return FULL;
        case 1:
            return HIGH_80;
        case 2:
            return LOW;
        case 3:
            return EMPTY;
        case 4:
            return HIGH_75;
        case 5:
            return HIGH_50;
        default:
            return UNSUPPORT;
        }
    }
}
