/*
 * Plain holder for one headline item, every field kept as a string.
 */
package com.talrevel.www.adapter;

public class ToutiaoProduct {
	public String title;
	public String img;
	public String ttlink;
	public String endTime;
}
