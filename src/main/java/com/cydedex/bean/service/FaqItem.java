package com.cydedex.bean.service;

import java.io.Serializable;

/**
 * One entry of a live chat template (typetemp or gradetemp): the server gives key and value, the
 * flags record how the message that shows it may be tapped.
 */
public class FaqItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int key;

	public String value;

	/**
	 * Message type the entry belongs to, see MessageBean.TYPE_*.
	 */
	public int type;

	public boolean allClickable;

	public boolean clicked;

	@Override
	public String toString()
	{
		return "FaqItem{" + "key=" + key + ", value='" + value + '\'' + ", type=" + type + ", allClickable=" + allClickable + ", clicked=" + clicked + '}';
	}
}
