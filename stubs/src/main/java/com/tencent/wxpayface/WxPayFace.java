// Stand-in for the WxPayFace face-pay SDK (not served): only the members this app calls, as a
// plain device that answers from its inputs and from what a run presents to its cameras
// (presentFace, customerCancels, presentCode). Callbacks run on the caller's thread.
package com.tencent.wxpayface;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class WxPayFace {
    private static final WxPayFace INSTANCE = new WxPayFace();

    public static WxPayFace getInstance() {
        return INSTANCE;
    }

    /** What stood in front of the face camera: a customer's face (openid) or a cancel. */
    private static final class Presentation {
        final String openid;

        Presentation(String openid) {
            this.openid = openid;
        }
    }

    private final Object lock = new Object();
    private boolean initialised;
    private String deviceId = "";
    private String sessionId = "";
    private int rawdataCount;
    private Map pendingRequest;
    private IWxPayfaceCallback pendingCallback;
    private final ArrayDeque<Presentation> presented = new ArrayDeque<>();
    private IWxPayfaceCallback scanner;
    private final List<Map> reportedOrders = new ArrayList<>();
    private final List<Map> payResults = new ArrayList<>();

    private WxPayFace() {
    }

    /** Starts a device session; answers {return_code: SUCCESS}. */
    public void initWxpayface(Context context, Map<String, String> info, IWxPayfaceCallback callback) {
        synchronized (lock) {
            String androidId = null;
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (RuntimeException ignored) {
                // no settings provider: the device stays unnamed
            }
            deviceId = androidId == null ? "" : androidId;
            sessionId = UUID.randomUUID().toString();
            rawdataCount = 0;
            initialised = true;
        }
        answer(callback, success());
    }

    /** Answers {return_code: SUCCESS, rawdata}, new for each call, bound to this device and session. */
    public void getWxpayfaceRawdata(IWxPayfaceCallback callback) {
        Map result;
        synchronized (lock) {
            if (!initialised) {
                result = notInitialised();
            } else {
                rawdataCount++;
                result = success();
                result.put("rawdata", "RAW" + sha256Hex(deviceId + "|" + sessionId + "|" + rawdataCount));
            }
        }
        answer(callback, result);
    }

    /**
     * Waits for a face (or a cancel) in front of the camera and answers then: {return_code: SUCCESS,
     * face_code, openid} or {return_code: USER_CANCEL}. Something presented before this call is
     * answered at once. A newer request replaces an unanswered one.
     */
    public void getWxpayfaceCode(Map request, IWxPayfaceCallback callback) {
        boolean ready;
        synchronized (lock) {
            ready = initialised;
            if (ready) {
                pendingRequest = request == null ? new HashMap() : new HashMap(request);
                pendingCallback = callback;
            }
        }
        if (!ready) {
            answer(callback, notInitialised());
            return;
        }
        answerPendingFace();
    }

    /** Closes the face camera: an unanswered face-code request is dropped. Answers SUCCESS. */
    public void stopWxpayface(Map info, IWxPayfaceCallback callback) {
        synchronized (lock) {
            pendingRequest = null;
            pendingCallback = null;
        }
        answer(callback, success());
    }

    /** Starts the camera code scanner: every code presented while scanning is answered to the callback. */
    public void startCodeScanner(IWxPayfaceCallback callback) {
        synchronized (lock) {
            scanner = callback;
        }
    }

    public void stopCodeScanner() {
        synchronized (lock) {
            scanner = null;
        }
    }

    /** Records the order report and answers SUCCESS. */
    public void reportOrder(Map info, IWxPayfaceCallback callback) {
        synchronized (lock) {
            reportedOrders.add(Collections.unmodifiableMap(new HashMap(info)));
        }
        answer(callback, success());
    }

    /** Records the payment result and answers SUCCESS. */
    public void updateWxpayfacePayResult(Map info, IWxPayfaceCallback callback) {
        synchronized (lock) {
            payResults.add(Collections.unmodifiableMap(new HashMap(info)));
        }
        answer(callback, success());
    }

    /** Ends the device session: pending requests, presentations and scanning are dropped. */
    public void releaseWxpayface(Context context) {
        synchronized (lock) {
            initialised = false;
            pendingRequest = null;
            pendingCallback = null;
            presented.clear();
            scanner = null;
        }
    }

    // ---- what a run presents to the device ----

    /** A customer with this {@code openid} shows their face to the camera. */
    public void presentFace(String openid) {
        synchronized (lock) {
            presented.add(new Presentation(openid));
        }
        answerPendingFace();
    }

    /** The customer cancels on the face-pay screen. */
    public void customerCancels() {
        synchronized (lock) {
            presented.add(new Presentation(null));
        }
        answerPendingFace();
    }

    /** A payment code is held to the camera; returns whether the scanner was on to read it. */
    public boolean presentCode(String code) {
        IWxPayfaceCallback callback;
        synchronized (lock) {
            callback = scanner;
        }
        if (callback == null) return false;
        Map result = success();
        result.put("code_msg", code);
        answer(callback, result);
        return true;
    }

    /** The order reports received, oldest first. */
    public List<Map> getReportedOrders() {
        synchronized (lock) {
            return Collections.unmodifiableList(new ArrayList<>(reportedOrders));
        }
    }

    /** The payment results received, oldest first. */
    public List<Map> getPayResults() {
        synchronized (lock) {
            return Collections.unmodifiableList(new ArrayList<>(payResults));
        }
    }

    // ---- inside ----

    private void answerPendingFace() {
        IWxPayfaceCallback callback;
        Map result;
        synchronized (lock) {
            if (pendingCallback == null || presented.isEmpty()) return;
            Presentation next = presented.poll();
            callback = pendingCallback;
            if (next.openid == null) {
                result = new HashMap();
                result.put("return_code", "USER_CANCEL");
                result.put("return_msg", "customer cancelled");
            } else {
                Object tradeNo = pendingRequest.get("out_trade_no");
                result = success();
                result.put("face_code", sha256Hex(next.openid + "|" + tradeNo).substring(0, 32));
                result.put("openid", next.openid);
            }
            pendingRequest = null;
            pendingCallback = null;
        }
        answer(callback, result);
    }

    private static Map success() {
        Map result = new HashMap();
        result.put("return_code", "SUCCESS");
        result.put("return_msg", "");
        return result;
    }

    private static Map notInitialised() {
        Map result = new HashMap();
        result.put("return_code", "ERROR");
        result.put("return_msg", "initWxpayface has not been called");
        return result;
    }

    private static void answer(IWxPayfaceCallback callback, Map result) {
        if (callback != null) callback.response(result);
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
