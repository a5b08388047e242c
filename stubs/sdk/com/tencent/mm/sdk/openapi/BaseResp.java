/*
 * Stand-in for the WeChat SDK: an answer from WeChat (no WeChat answers here).
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
}
