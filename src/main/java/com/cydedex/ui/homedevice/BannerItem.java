/*
 * Carries one banner entry (image, id, title, type and link) for the XBanner widget, which reads
 * the image through getXBannerUrl.
 */
package com.cydedex.ui.homedevice;

import com.stx.xhb.xbanner.entity.BaseBannerInfo;

public class BannerItem implements BaseBannerInfo {
    public String imageUrl;
    public int id;
    public String title;
    public int type = 0;
    public String linkUrl;

    public BannerItem(String imageUrl, int id, String title, int type, String linkUrl) {
        this.imageUrl = imageUrl;
        this.id = id;
        this.title = title;
        this.type = type;
        this.linkUrl = linkUrl;
    }

    @Override
    public Object getXBannerUrl() {
        return imageUrl;
    }

    @Override
    public String getXBannerTitle() {
        // Always returns null, whatever the title field holds.
        return null;
    }
}
