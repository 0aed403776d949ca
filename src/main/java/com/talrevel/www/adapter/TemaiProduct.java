/*
 * Plain holder for one sale item, with every field, prices and flags included, kept as a string.
 */
package com.talrevel.www.adapter;

public class TemaiProduct {
	public String itemId;
	public String title;
	public String pictUrl;
	public String tkUrl;
	public String zkPrice;
	public String reservePrice;
	public String postfree;
	public String showZkPrice;
	public String tmall;
}
