/*
 * Stand-in for the XBanner carousel (com.stx.xhb.xbanner), which no registry here serves. A small
 * working view with only the members the project calls: one page per item, inflated from the given
 * layout and filled by the XBannerAdapter, optional auto-play, and item clicks.
 */
package com.stx.xhb.xbanner.entity;

public interface BaseBannerInfo {

    Object getXBannerUrl();

    String getXBannerTitle();
}
