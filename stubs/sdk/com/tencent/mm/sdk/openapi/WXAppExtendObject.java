/*
 * Stand-in for the WeChat SDK: app data to share (a file's bytes and extra info).
 */
package com.tencent.mm.sdk.openapi;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

	public byte[] fileData;
	public String extInfo;
}
