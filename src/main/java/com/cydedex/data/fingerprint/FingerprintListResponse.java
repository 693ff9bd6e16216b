/*
 * Serializable holder for a fingerprint list reply: a result string and a list of FingerprintInfo
 * entries, each with an id, a name and a creation time. No parsing happens here, and the values
 * arrive through the setters.
 */
package com.cydedex.data.fingerprint;

import java.io.Serializable;
import java.util.List;

public class FingerprintListResponse implements Serializable
{
	private static final long serialVersionUID = -1152573879944391025L;
	private String result;
	/**
	 * Null until setData is called, so getData can return null.
	 */
	private List<FingerprintInfo> data;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public List<FingerprintInfo> getData() {
		return data;
	}

	public void setData(List<FingerprintInfo> data) {
		this.data = data;
	}

	/**
	 * Declared static, so an entry can be made and serialized without an outer response object.
	 */
	public static class FingerprintInfo implements Serializable
	{
		private static final long serialVersionUID = 3098398157434834877L;

		public void setFinger_id(String finger_id) {
			this.finger_id = finger_id;
		}

		public String getFinger_id() {
			return finger_id;
		}

		public void setFinger_name(String finger_name) {
			this.finger_name = finger_name;
		}

		public String getFinger_name() {
			return finger_name;
		}

		private String finger_id;
		private String finger_name;

        public void setCreate_time(long create_time) {
            this.create_time = create_time;
        }

        public long getCreate_time() {
            return create_time;
        }

        /**
         * A plain long that defaults to 0 until setCreate_time is called.
         */
        private long create_time;
	}
}
