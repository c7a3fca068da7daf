// Stand-in for the WxPayFace face-pay SDK (not served): the answer callback this app implements.
package com.tencent.wxpayface;

import java.util.Map;

/** Receives one answer of the face-pay device. */
public abstract class IWxPayfaceCallback {
    public abstract void response(Map<Object, Object> info);
}
