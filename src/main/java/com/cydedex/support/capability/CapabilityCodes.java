/*
 * Answers whether an integer belongs to a fixed set of fifteen codes: 9 to 13, 17, 18, 20, 21, 24,
 * 25, 28, 29, 32 and 33.
 */
package com.cydedex.support.capability;

public class CapabilityCodes
{
    /**
     * Returns whether the id is one of the known capability codes.
     */
    public static boolean isCapabilityCode(int id)
    {
        // Any other value, including 0 and negatives, yields false.
        if (id == 9 ||
                (id == 10) ||
                (id == 11) ||
                (id == 12) ||
                (id == 13) ||
                (id == 17) ||
                (id == 18) ||
                (id == 20) ||
                (id == 21) ||
                (id == 24) ||
                (id == 25) ||
                (id == 28) ||
                (id == 29) ||
                (id == 32) ||
                (id == 33)) {
            return true;
        }
        return false;
    }
}
