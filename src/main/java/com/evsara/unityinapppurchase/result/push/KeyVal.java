/*
 * Holds one string key and its value, read through getters.
 */
package com.evsara.unityinapppurchase.result.push;

public class KeyVal {
	String key;
	String val;
	public String getKey() {
		return key;
	}
	public String getVal() {
		return val;
	}
}
