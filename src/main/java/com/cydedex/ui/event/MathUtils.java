package com.cydedex.ui.event;

public class MathUtils {
    /**
     * 根据百分比得到开始值与结束值之间的插值
     * @param fraction 进度的百分比
     * @param startValue 开始的值
     * @param endValue 结束的值
     * @return 插值结果
     */
    public static Float lerp(float fraction, Number startValue, Number endValue) {
        // Fraction is not clamped. For example, 0.25 between 10 and 20 gives 12.5, and values
        // outside 0–1 extrapolate.
        float startFloat = startValue.floatValue();
        return startFloat + fraction * (endValue.floatValue() - startFloat);
    }
}
