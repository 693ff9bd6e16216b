/*
 * Maps an image row keyed by the dev_id column, holding a device's image URLs as a JSON array
 * string in image_url. getUrl parses that string once into a cached list of type-to-URL maps and
 * serves lookups by index and type. fromJsonObj refills the fields through Nson and drops the
 * cache, so the next lookup reparses. The expand hooks do nothing here, and equals and clone use
 * only physical_id and image_url.
 */
package com.cydedex.data;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DBTableAnnotation(tableName="image")
public class ImageItem extends BaseItem
{
	private static final long serialVersionUID = 1L;
	public static final String TYPE_DEF = "1";
	/**
	 * Each array element is read for every key listed here; with only TYPE_DEF, each cached map
	 * holds one entry.
	 */
	public static final String[] IMG_TYPE_LIST = {TYPE_DEF};

	@DBFieldAnnotation(isUnique=true,fieldName="dev_id")
	public String physical_id;			//设备id
	
	@DBFieldAnnotation
	public String image_url = "[]";

	private ArrayList<HashMap<String, String>> imageList = null;

	public ImageItem(){}

	public String devId(){
		return physical_id;
	}

	public String getUrl(){

		return getUrl(0, TYPE_DEF);
	}

	public String getUrl(int i, String type){

		String url = null;
		try {
			// The cache is built only while imageList is null. Assigning image_url directly
			// afterwards is not seen until fromJsonObj resets the cache.
			if( imageList == null && image_url != null ){
				JSONArray ar = new JSONArray(image_url);
				imageList = new ArrayList<>();
				for (int j = 0; j < ar.length(); j++) {
					JSONObject jo = ar.getJSONObject(j);
					HashMap<String, String> hashMap = new HashMap<>();
					for (String string : IMG_TYPE_LIST) {
						hashMap.put(string, jo.getString(string));
					}
					imageList.add(hashMap);

				}
			}

			// An index past the end returns null. For image_url [{"1":"a.jpg"},{"1":"b.jpg"}],
			// getUrl(1, "1") returns "b.jpg". A negative index, or a null image_url, throws inside
			// the try and also yields null.
			if( i < imageList.size() ){

				url = imageList.get(i).get(type);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	@Override
	public boolean fromJsonObj(JSONObject jsonObj) {

		boolean result = false;
		try {
			Nson.fromJson(this,jsonObj);
			imageList = null;
			result =  expandFromJson(jsonObj);
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		return result;
	}

	public boolean expandFromJson(JSONObject jsonObj){
		return true;
	}
	
	public JSONObject expandToJson(JSONObject jsonObj){
		return jsonObj;
	}
	
	public boolean expandFromString(String jsonString){
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// An unparsable string passes null on, and this hook still returns true.
		return expandFromJson(jsonObj);
	}
	
	public String expandToString(){
		return expandToJson(new JSONObject()).toString();
	}
	

	@Override
	public boolean equals(Object obj) {
		
		boolean result = false;
		if(obj != null && obj instanceof ImageItem){
			ImageItem other = (ImageItem)obj;
			result = this.physical_id.equals(other.physical_id);
		}
		
		return result;
	}
	
	@Override
	protected ImageItem clone() {
		
		ImageItem obj = new ImageItem();
		obj.physical_id = physical_id;
		obj.image_url = image_url;
		return obj;
	}

	public static ImageItem createFromJson(JSONObject obj) {
		
		return createFromJson(ImageItem.class, obj);
	}

}
