/*
 * Models one chat message row, either sent by the user (isuser 1) or produced by the service side
 * (isuser 0). The createFromItem overloads build a row from a send result, a raw JSON item, a
 * session start or session info. The session-info overload copies the FAQ or grade options through
 * getClickedItemBean, which marks at most one option as clicked. equals and hashCode compare only
 * a subset of fields. fromJsonObj fills fields from JSON via Nson.
 */
package com.cydedex.bean.service;

import com.cydedex.data.base.BaseItem;
import com.cydedex.data.base.JsonItem;
import com.cydedex.manager.AccountManager2;
import com.obvelix.nson.Nson;

import java.util.TreeMap;

import org.json.JSONObject;

public class MessageBean extends BaseItem

{
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_FAQ_SELECT = 10;
	public static final int TYPE_GRADE = 11;
	public static final int TYPE_GRADE_SELECTED = 13;
	public static final int TYPE_COMMENT_SELECTED = 12;

	public static final int IMG_TYPE_URL = 2;
	public static final int IMG_TYPE_LOCAL = 1;
	public static final int TEXT_TYPE_URL = 2;
	public static final int TEXT_TYPE_LOCAL = 1;

	/**
	 * 消息 id
	 */
	public String id;

	/**
	 * 0 is service message ; 1 is we send;
	 */
	public int isuser;

	/**
	 * 我发出的message 对应的uid
	 */
	public String uid = "";

	/**
	 * 用户昵称
	 */
	public String nickname;

	/**
	 * 文本消息内容
	 */
	public String content;

	/**
	 * 参见常量 消息类型
	 */
	public int type;

	/**
	 * 时间戳
	 */
	public long timestamp;

	/**
	 * Rows built from session info set this to 2; the other factories leave the default 1.
	 */
	public int status = 1;

	/**
	 * These two flags are copied from the isClickable argument and take part in equals and
	 * hashCode.
	 */
	public boolean typeTempClickable = false;
	public boolean gradetempClickable = false;

	public int contentType = TYPE_IMAGE;

	public int contentTextType = IMG_TYPE_URL;

	// typetemp：考问的问题, faq(客服问题)
	// gradetemp：对人工客服给评分, 评价标签(对客服的评论)
	public TreeMap<Integer, FaqItem> typetemp = new TreeMap<Integer, FaqItem>();
	public TreeMap<Integer, FaqItem> gradetemp = new TreeMap<Integer, FaqItem>();

	/**
	 * Defaults to -1 and takes part in equals and hashCode.
	 */
	public int clickedType = -1;

	/**
	 * Builds a user-sent row from the server's send reply: id and timestamp come from the reply,
	 * uid from the current account, and type stays 0.
	 */
	public static MessageBean createFromItem( SendMsgBean item, String content )
	{
		MessageBean bean = new MessageBean();
		bean.isuser = 1;
		bean.uid = AccountManager2.getUserId()
;
		bean.content = content;
		bean.id = item.msgid;
		bean.timestamp = item.timestamp;
		bean.contentTextType = TEXT_TYPE_LOCAL;
		bean.contentType = TEXT_TYPE_LOCAL;
		return bean;
	}

	/**
	 * Same idea, but reads timestamp and msgid from a raw JSON item and sets type to TYPE_IMAGE.
	 */
	public static MessageBean createFromItem( JsonItem item, String content )
	{
		MessageBean bean = new MessageBean();
		bean.isuser = 1;
		bean.uid = AccountManager2.getUserId()
;
		bean.timestamp = item.getLong( "timestamp" );
		bean.id = item.getString( "msgid" );
		bean.content = content;
		bean.type = TYPE_IMAGE;
		bean.contentType = TEXT_TYPE_LOCAL;
		return bean;
	}

	/**
	 * A timestamp of -1 and a null msgid are StartBean's defaults for absent fields. A missing
	 * timestamp is replaced by the local clock, while a missing id leaves id null.
	 */
	public static MessageBean createFromItem( StartBean item, String content )
	{
		MessageBean bean = new MessageBean();
		bean.isuser = 1;
		bean.uid = AccountManager2.getUserId()
;
		bean.content = content;
		if ( item.timestamp != -1 )
		{
			bean.timestamp = item.timestamp;
		}
		else
		{
			bean.timestamp = System.currentTimeMillis();
		}
		if ( item.msgid != null )
		{
			bean.id = item.msgid;
		}
		return bean;
	}

	/**
	 * The type argument selects what is copied. TYPE_FAQ_SELECT takes the welcome text and
	 * typetemp; TYPE_GRADE and TYPE_GRADE_SELECTED take the conclusion text and gradetemp. Any
	 * other type leaves type 0, content null and both maps empty.
	 */
	public static MessageBean createFromItem( GetInfoBean item, int type, int clickKey, boolean isClickable )
	{
		MessageBean bean = new MessageBean();
		bean.id = "";

		bean.isuser = 0;
		bean.uid = "";
		bean.nickname = "";

		if ( type == TYPE_FAQ_SELECT )
		{
			// 考问的问题
			bean.type = TYPE_FAQ_SELECT;
			bean.content = item.welcome;
			bean.typeTempClickable = isClickable;
			bean.typetemp = getClickedItemBean( item.typetemp, clickKey, bean.type, isClickable );
		}
		if ( type == TYPE_GRADE )
		{
			bean.type = TYPE_GRADE;
			bean.content = item.conclusion;
			bean.gradetempClickable = isClickable;
			bean.gradetemp = getClickedItemBean( item.gradetemp, clickKey, bean.type, isClickable );
		}
		if ( type == TYPE_GRADE_SELECTED )
		{
			bean.type = TYPE_GRADE_SELECTED;
			bean.content = item.conclusion;
			bean.gradetempClickable = isClickable;
			bean.gradetemp = getClickedItemBean( item.gradetemp, clickKey, bean.type, isClickable );
		}
		// The timestamp is the local time of building, not a server value.
		bean.timestamp = System.currentTimeMillis();
		bean.contentTextType = IMG_TYPE_URL;
		bean.contentType = TYPE_IMAGE;

		bean.status = 2;
		return bean;
	}

	/**
	 * Copies each option into a new FaqItem, re-keyed 0, 1, 2... in ascending key order of the
	 * source map. Each copy is stamped with the message type and clickability. items must be
	 * non-null.
	 */
	private static TreeMap<Integer, FaqItem> getClickedItemBean( TreeMap<Integer, FaqItem> items, int clickKey,
			int type, boolean isClickable)
	{
		TreeMap<Integer, FaqItem> mItemTree = new TreeMap<Integer, FaqItem>();
		int i = 0;
		for ( Integer key : items.keySet() )
		{
			FaqItem faqItem = items.get( key );
			FaqItem itemBean = new FaqItem();

			itemBean.type = type;

			itemBean.allClickable = isClickable;
			itemBean.key = faqItem.key;
			itemBean.value = faqItem.value;
			
			// A clickable list shows nothing selected. Otherwise the option whose key equals
			// clickKey is marked clicked, and clickKey -1 marks none, even an option with key -1.
			// Example: keys 1, 2, 3 with clickKey 2 and isClickable false give clicked false,
			// true, false.
			if (itemBean.allClickable) {

				itemBean.clicked = false;

			} else {

                if( clickKey == -1 ) {

                    itemBean.clicked = false;

                } else {

                    itemBean.clicked = (itemBean.key == clickKey);

                }

			}

			mItemTree.put( i, itemBean );
			i++;
		}
		return mItemTree;
	}

	/**
	 * Equality uses type, timestamp, both clickable flags, id and clickedType. Content, uid,
	 * status and the option maps are ignored.
	 */
	@Override
	public boolean equals( Object o )
	{
		if ( this == o )
			return true;
		if ( o == null || getClass() != o.getClass() )
			return false;

		MessageBean that = (MessageBean) o;

		if ( type != that.type )
			return false;
		if ( timestamp != that.timestamp )
			return false;
		if ( typeTempClickable != that.typeTempClickable )
			return false;
		if ( gradetempClickable != that.gradetempClickable )
			return false;
		if ( id != null ? !id.equals( that.id ) : that.id != null )
			return false;
		if ( clickedType != that.clickedType )
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same fields as equals except id, so equal rows still hash alike. The long
		// timestamp is folded by XOR-ing its high 32 bits into the low ones.
		int result = type;
		result = 31 * result + (int) ( timestamp ^ ( timestamp >>> 32 ) );
		result = 31 * result + ( typeTempClickable ? 1 : 0 );
		result = 31 * result + ( gradetempClickable ? 1 : 0 );
		result = 31 * result + clickedType;
		return result;
	}

	@Override
	public boolean fromJsonObj( JSONObject object )
	{
		boolean result = true;
		try
		{
			Nson.fromJson( this, object );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	public String toString()
	{
		return "MessageBean{" + "id='" + id + '\'' + ", isuser=" + isuser + ", uid='" + uid + '\'' + ", nickname='" + nickname + '\'' + ", content='" + content + '\'' + ", type=" + type + ", timestamp=" + timestamp + ", status=" + status + ", typeTempClickable=" + typeTempClickable + ", gradetempClickable=" + gradetempClickable + ", contentType=" + contentType + ", contentTextType=" + contentTextType + ", typetemp=" + typetemp + ", gradetemp=" + gradetemp + '}';
	}
}
