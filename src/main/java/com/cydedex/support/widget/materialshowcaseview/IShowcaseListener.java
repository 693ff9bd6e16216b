package com.cydedex.support.widget.materialshowcaseview;

/**
 * Told when a showcase appears and when it is dismissed, with the item and page indexes it was
 * built with.
 */
public interface IShowcaseListener {

    void onShowcaseDisplayed(int itemIndex, int pageIndex, MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(int itemIndex, int pageIndex, MaterialShowcaseView showcaseView);
}
