/*
 * Holds the SDK version string as one shared constant.
 */
package com.igaworks.adbrix.constants;

/** 
 * SDK 상수
 * **/
public final class AB {
	public static final String SDK_VERSION = "3.0.7";
}
