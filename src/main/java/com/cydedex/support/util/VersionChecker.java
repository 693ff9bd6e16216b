/*
 * Background task that fetches the app's store details page, takes the text next to a "Current
 * Version" label and posts it on PermissionEventBus as an EventMessage with code 420 when
 * non-empty. The result is returned as null.
 */
package com.cydedex.support.util;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.util.Iterator;

public class VersionChecker extends AsyncTask { 
    private String latestVersion; 

    @Override 
    protected Object doInBackground(Object[] arrayOfParams) {
        return fetchLatestVersion();
    } 

	protected String fetchLatestVersion(String... paramVarArgs)
	{
        try { 
            // The host comes from app meta-data and the page is requested in English so the label
            // text matches.
            String url = CydedexApp.getMetaDataString("key_app_store_host") + "/store/apps/details?id=" + BrandConfig.getActivityPackage() + "&hl=en"; 
            Logger.debug("--google--version--check-" + BrandConfig.getActivityPackage());
            Document page = (Jsoup.connect(url).timeout(30000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").referrer("http://www.google.com").get()); 

            if (page != null) {
            	
                // Each element whose own text contains the label is visited in document order.
                Iterator labels = page.getElementsContainingOwnText("Current Version").iterator();
                
                while (labels.hasNext()) {
                	Element label = (Element) labels.next(); 
                	if (label.siblingElements() != null) {
                		
                		Iterator<Element> siblings = label.siblingElements().iterator(); 
                		
                		while (siblings.hasNext()) { 
                			// Each sibling overwrites the field, so the last sibling of the last
                			// matching label wins.
                			this.latestVersion = siblings.next().ownText(); 
                			Logger.debug("--google--version--check-" + this.latestVersion);
                		}
                	}
                }
            } 
        } catch (IOException e) {
            e.printStackTrace(); 
        } 
        
        Logger.debug("--getversion:--" + this.latestVersion);
        
        if(!TextUtils.isEmpty(latestVersion))
        {
        	// Nothing is posted when the fetch failed or no label was found.
        	PermissionEventBus.post(new EventMessage(420, latestVersion));
        }
        
        return null; 
	}
}
