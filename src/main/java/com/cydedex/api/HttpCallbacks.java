/*
 * Turns raw HTTP results from HttpRequestManager into typed callbacks. Each handler class
 * implements HttpRequestManager.ResultCallback. On a success code, a handler parses the JSON
 * "data" field into a single BaseItem, a BaseItem list or a ParcelableItem list. On a failure code
 * or a parse exception, the caller's callback still runs, with a null result. The simple handler
 * and both list handlers clear their callback after delivering, so repeated onHttpResult calls
 * reach the caller at most once.
 */
package com.cydedex.api;

import com.cydedex.data.base.BaseItem;
import com.cydedex.data.base.ParcelableItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.JsonUtils;

import java.util.List;

import org.json.JSONObject;

public class HttpCallbacks {

	public interface ParcelableCallback<T extends ParcelableItem> {
		public void onResult(int statusCode, T item);
	}

	public interface ModelCallback<T extends BaseItem> {
		public void onResult(int statusCode, T item);
	}

	public interface ResultCallback {
		public void onResult(int statusCode);
	}

	public interface ParcelableListCallback<T extends ParcelableItem> {
		public void onResult(int code, List<T> list);
	}

	public interface ModelListCallback<T extends BaseItem> {
		public void onResult(int code, List<T> list);
	}

	/**
	 * additionValue comes from the response's "addition" field and is -1 when that field is absent
	 * or the request failed.
	 */
	public interface ModelListWithIntCallback<T extends BaseItem> {
		public void onResult(int code, List<T> list, int additionValue);
	}

	/**
	 * additionValue is the "addition" field as text, or "0" when that field is absent or the
	 * request failed.
	 */
	public interface ModelListWithStringCallback<T extends BaseItem> {
		public void onResult(int code, List<T> list, String additionValue);
	}

	public interface ParcelableListWithIntCallback<T extends ParcelableItem> {
		public void onResult(int code, List<T> list, int additionValue);
	}

	/**
	 * Ignores the JSON body and forwards only the status code.
	 */
	protected static class SimpleResultHandler implements HttpRequestManager.ResultCallback {
		ResultCallback tmpCallback;

		public SimpleResultHandler(ResultCallback callback) {
			tmpCallback = callback;
		}

		@Override
		public void onHttpResult(int resultCode, JSONObject jObject) {
			if (tmpCallback != null) {
				tmpCallback.onResult(resultCode);
				// Cleared so that a second onHttpResult call does not notify the caller again.
				tmpCallback = null;
			}
		}
	}

	protected static class ModelResultHandler<T extends BaseItem> implements HttpRequestManager.ResultCallback {
		private final Class<T> mItemClazz;
		private final ModelCallback<T> mCallback;

		public ModelResultHandler(Class<T> clazz, ModelCallback<T> callback) {
			mItemClazz = clazz;
			mCallback = callback;
		}

		@Override
		public void onHttpResult(int resultCode, JSONObject jObject) {
			// Stays null unless the code is a success and parsing completes; the finally block
			// then reports the code with a null model.
			T model = null;
			try {
				if (ErrorCodes.isSuccessCode(resultCode)) {
					JSONObject jObjData = jObject.getJSONObject("data");
					model = BaseItem.createFromJson(mItemClazz, jObjData);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Unlike the other handlers, this callback is not cleared, so each onHttpResult
				// call invokes it again.
				if (mCallback != null)
					mCallback.onResult(resultCode, model);
			}

		}

	}

	protected static class ModelListResultHandler<T extends BaseItem> implements HttpRequestManager.ResultCallback {
		private ModelListWithIntCallback<T> tmpWithIntCallback;
		private ModelListCallback<T> tmpCallback;
		private ModelListWithStringCallback<T> tmpWithStringCallback;
		private final Class<T> tmpClazz;

		/**
		 * Each constructor sets exactly one of the three callbacks, so the finally block invokes
		 * only that one.
		 */
		public ModelListResultHandler(Class<T> clazz, ModelListCallback<T> callback) {
			tmpClazz = clazz;
			tmpCallback = callback;
			tmpWithIntCallback = null;
			tmpWithStringCallback = null;
		}

		public ModelListResultHandler(Class<T> clazz, ModelListWithIntCallback<T> callback) {
			tmpClazz = clazz;
			tmpCallback = null;
			tmpWithIntCallback = callback;
			tmpWithStringCallback = null;
		}

		public ModelListResultHandler(Class<T> clazz, ModelListWithStringCallback<T> callback) {
			tmpClazz = clazz;
			tmpCallback = null;
			tmpWithIntCallback = null;
			tmpWithStringCallback = callback;
		}

		@Override
		public void onHttpResult(int resultCode, JSONObject jObject) {
			List<T> dataList = null;
			// These defaults reach the callback when the request fails or "addition" is missing.
			int showNum = -1;
			String totalShowNum = "0";
			try {
				if (ErrorCodes.isSuccessCode(resultCode)) {
					dataList = JsonUtils.getJsonObjectList(jObject, "data", tmpClazz);
					// If getInt throws after the list parsed, dataList is still delivered but
					// showNum stays -1.
					if (tmpWithIntCallback != null&& jObject.has("addition")) {
						showNum = jObject.getInt("addition");
					}
					if (tmpWithStringCallback != null && jObject.has("addition")) {
						totalShowNum = jObject.getString("addition");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				// Runs in finally, so the caller hears back even when parsing threw; each callback
				// is nulled so it fires at most once.
				if (null != tmpCallback) {
					tmpCallback.onResult(resultCode, dataList);
					tmpCallback = null;
				}
				if (null != tmpWithIntCallback) {
					tmpWithIntCallback.onResult(resultCode, dataList, showNum);
					tmpWithIntCallback = null;
				}
				if (null != tmpWithStringCallback) {
					tmpWithStringCallback.onResult(resultCode, dataList, totalShowNum);
					tmpWithStringCallback = null;
				}
			}

		}
	}

	public static class ParcelableListResultHandler<T extends ParcelableItem>
			implements HttpRequestManager.ResultCallback {

		private ParcelableListCallback<T> callback;
		private ParcelableListWithIntCallback<T> listCallback;
		private Class<T> modelClass;

		public ParcelableListResultHandler(Class<T> modelClass, ParcelableListCallback<T> callback) {
			this.modelClass = modelClass;
			this.callback = callback;
			this.listCallback = null;
		}

		@Override
		public void onHttpResult(int errorCode, JSONObject jsonObject) {
			List<T> dataList = null;
			int addition = -1;
			try {
				if (ErrorCodes.isSuccessCode(errorCode)) {
					dataList = JsonUtils.getParcelableList(jsonObject, "data", modelClass);
					if (listCallback != null && jsonObject.has("addition")) {
						addition = jsonObject.getInt("addition");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (callback != null) {
					callback.onResult(errorCode, dataList);
					// Nulled so a repeated result does not reach the caller twice.
					callback = null;
				}

				if (listCallback != null) {
					listCallback.onResult(errorCode, dataList, addition);
					listCallback = null;
				}
			}

		}
	}
}
