package com.cydedex.support.widget.contactlist;

/**
 * Static access to the pinyin spelling of a text.
 */
public class Character2Spell {

    /**
     * Same spelling as CharacterParser.getSelling: Chinese characters become pinyin without tone,
     * other characters stay.
     */
    public static String getPinYin(String text) {
        return CharacterParser.getInstance().getSelling(text);
    }
}
