/*
 * Holds one country entry with its region, dialling code and name from the JSON list, plus a sort
 * letter that CountryCodeActivity assigns before sorting; fromJsonObj does nothing and returns
 * false.
 */
package com.cydedex.ui.activity;

import com.cydedex.data.base.BaseItem;

import org.json.JSONObject;

public class CountryCodeItem extends BaseItem
{
    private static final long serialVersionUID = 1L;

    public String mRegion;
    public String mCode;
    public String mCountry;
    /**
     * Null until sortAndAssignLetters sets it, and the section lookups read it.
     */
    private String sortLetters;


    public CountryCodeItem(String region, String code, String country)
    {
        mRegion = region;
        mCode = code;
        mCountry = country;
    }


    @Override
    public boolean fromJsonObj(JSONObject jsonObj)
    {
        return false;
    }


    public String getSortLetters()
    {
        return sortLetters;
    }


    public void setSortLetters(String sortLetters)
    {
        this.sortLetters = sortLetters;
    }
}
