package com.cydedex.social;

/**
 * some SNS
 */
public enum SocialPlatform
{
    MESAHRE(0),
    FACEBOOK(1),
    GOOGLEPLUS(2);

    /**
     * Written as "userType" and parsed back by valueOf(int), so these numbers must stay stable and
     * match the switch below.
     */
    private int value = 0;

    /**
     * Social acquisition parameters of the specified type of platform
     * @param id
     *          Id of the social platform 
     * @return
     *          Social platform that is specified id is corresponding 
     */
    public static SocialPlatform valueOf(int id)
    {
        // Returns null for any id other than 0, 1 or 2. This overload is distinct from the enum's
        // valueOf(String).
        SocialPlatform type = null;
        switch(id) {
        case 0:
            type = MESAHRE;
            break;
        case 1:
            type = FACEBOOK;
            break;
        case 2:
            type = GOOGLEPLUS;
            break;
        }
        return type;
    }

    private SocialPlatform(int v)
    {
        this.value = v;
    }

    public int value()
    {
        return this.value;
    }
}
