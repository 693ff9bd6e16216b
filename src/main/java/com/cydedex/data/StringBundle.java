/*
 * Plain holder that groups a path, a name and a URL string.
 */
package com.cydedex.data;

public class StringBundle {
	public String path;
	public String name;
	public String url;
}
