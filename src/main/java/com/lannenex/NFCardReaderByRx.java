/*
 * Authorizes the device against an HTTP service, then reads an NFC-B card by passing data back and
 * forth between the card and a remote read service over sockets. Each init variant stores the
 * activity and callback and starts one authorization method. That method posts device identifiers
 * on a background thread and stores the expiry, read quota, device number and service endpoints it
 * gets back in fields. It then posts the outcome to a main-looper Handler, which calls the
 * AuthorCallBack. readCardCore depends on that stored state, emits progress, error text or a long
 * hex result on an RxJava stream with retries, and decodes the text section for the ReadCallBack.
 */
package com.lannenex;

import nfc.core.CardCrypto;
import nfc.core.DeviceInfo;
import nfc.core.ImageDecoder;
import nfc.core.UserInfoParser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NFCardReaderByRx {
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * object rather than a partly constructed one.
     */
    public static volatile NFCardReaderByRx instance;
    /**
     * Card handle for the read in progress; static so transceiveAndSend and closeConnections reach
     * it through getNfcB without taking it as a parameter.
     */
    public static NfcB nfcB;
    /**
     * Socket to the read service; readCardCore and transceiveAndSend close the current one and
     * replace it step by step, and closeConnections closes whichever is left when an attempt ends.
     */
    public static Socket socket;
    /**
     * Endpoints filled from serveDataList during authorization: the primary pair from active
     * entries of type 0, the secondary pair from type 2. The primary pair starts as empty strings,
     * the secondary pair as null, so decodeImageForNet before authorization passes null endpoints.
     */
    public String primaryUrl = "", primaryPort = "", secondaryUrl, secondaryPort;
    public String appKey;
    public String appSecret;
    /**
     * Remaining read quota: -1 for unlimited type 0, otherwise the server's readTimes for types 1
     * and 2; readCardCore subtracts one after a full read unless it is -1.
     */
    public static int readTimes;
    /**
     * Holds only the last 8 characters of the server's deviceNumber; readCardCore appends its
     * bytes to the first request it sends to the read service.
     */
    public static String deviceNumber;
    public Activity activity;
    public AuthorCallBack callback;
    /**
     * Attempt number last passed to the retry predicate; nextReadCount multiplies it by 12 for the
     * progress step, so later attempts advance the percentage faster.
     */
    public static Integer retryCount = 1;
    /**
     * Progress percentage sent as text to processBack; reset to 1 at the start of each read and
     * again on completion.
     */
    public static int readCount = 1;
    /**
     * Set from effectiveEndDate and compared with System.currentTimeMillis, so it is read as epoch
     * milliseconds.
     */
    public Long expireTime;
    /**
     * Starts at -1, which matches none of readCardCore's type checks, so before any authorization
     * the read is gated only by the authorized flag.
     */
    public static String cardType = "-1";  // 授权类型: 0 不限次数, 1/2 限次数, 3 鉴权失败
    public static boolean authorized = false;  // 是否授权 true授权成功 false授权失败
    /**
     * Reason text that readCardCore emits when authorization is missing or failed; each failure
     * path in the authorization methods overwrites it before calling notifyFailed.
     */
    public String authorMessage = "还未授权成功";
    /**
     * Kept from the init call and passed back unchanged whenever readCardCore starts a fresh
     * authorization.
     */
    public boolean authorFlag = false;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * building an instance.
     */
    public static NFCardReaderByRx getInstance() {
        if (instance == null) {
            synchronized (NFCardReaderByRx.class) {
                if (instance == null) {
                    instance = new NFCardReaderByRx();
                }
            }
        }
        return instance;
    }

    /** 初始化并按 SN 号授权 */
    public void initForSN(Activity activity, String appKey, String appSecret, boolean authorFlag, final AuthorCallBack callback) {
        // The activity is needed later by the worker thread to look up the device identifier, so
        // it must be stored before authorization starts.
        this.activity = activity;
        this.callback = callback;
        // Only looks up the adapter for this activity; the returned NfcAdapter is not kept
        // anywhere.
        NfcAdapter.getDefaultAdapter(activity);
        // Returns at once; the result reaches callback later through handler, from the worker
        // thread that authorBySn starts.
        authorBySn(appKey, appSecret, authorFlag);
    }

    /** 初始化并按 IMEI 号授权 */
    public void initForIMEI(Activity activity, String appKey, String appSecret, boolean authorFlag, final AuthorCallBack callback) {
        this.activity = activity;
        this.callback = callback;
        NfcAdapter.getDefaultAdapter(activity);
        // Returns at once; the IMEI lookup and the request run on a new thread, and the result
        // arrives through handler.
        authorByImei(appKey, appSecret, authorFlag);
    }

    /** 初始化并按设备唯一标识授权 */
    public void init(Activity activity, String appKey, String appSecret, boolean authorFlag, final AuthorCallBack callback) {
        this.activity = activity;
        this.callback = callback;
        NfcAdapter.getDefaultAdapter(activity);
        // Returns at once; getAuthor is also the method that readCardCore calls again when it
        // needs fresh authorization.
        getAuthor(appKey, appSecret, authorFlag);
    }

    /* 按设备唯一标识授权, 取不到时改用 SN 号 */
    public void getAuthor(final String appKey, final String appSecret, boolean authorFlag) {
        // Credentials and flag are stored before the callback check, so readCardCore can resend
        // them on a later reauthorization even if this call sent nothing.
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.authorFlag = authorFlag;
        // With no callback no result could be delivered, so the method logs and sends no request.
        if (this.callback == null) {
            Log.e(Constants.TAG, "");
            return;
        }
        // Network work runs on a new plain thread because Android rejects network calls on the
        // main thread; every outcome returns through handler rather than directly.
        new Thread(() -> {
            try {
                // The timestamp goes into the signed JSON together with appKey and appSecret, so
                // each request signs different input.
                String timeStamp = System.currentTimeMillis() + "";
                Map<String, String> params = new HashMap<>();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("appKey", appKey);
                jsonObject.put("appSecret", appSecret);
                jsonObject.put("timeStamp", timeStamp);
                // DeviceInfo.sign runs over the UTF-8 text of that JSON object; its checked crypto
                // exceptions fall to the multi-catch below.
                params.put("sign", DeviceInfo.sign(jsonObject.toString().getBytes(), ""));
                // Tries the unique id first and falls back to the serial number; only when both
                // come back null or empty does authorization fail with no request sent.
                String macId = DeviceInfo.getUniqueId(NFCardReaderByRx.this.activity);
                if ("".equals(macId) || macId == null) {
                    macId = DeviceInfo.getSerialNumber();
                    if ("".equals(macId) || macId == null) {
                        Log.e(Constants.TAG, "未获取到设备唯一标识！");
                        authorized = false;
                        authorMessage = "未获取到设备唯一标识";
                        notifyFailed(authorMessage);
                        return;
                    }
                }
                params.put("macId", macId);
                String serialNo = DeviceInfo.getSerialNumber();
                String idSuffix = DeviceInfo.getDeviceIdSuffix();
                // deviceId joins the serial number and the id suffix; when the joined text is
                // empty the next line sends "0" instead.
                String nb = ("".equals(serialNo) ? "" : serialNo) + idSuffix;
                params.put("deviceId", "".equals(nb) ? "0" : nb);
                // deviceName joins brand, manufacturer, model and OS release with hyphens, e.g.
                // four parts give three hyphens.
                params.put("deviceName", Build.BRAND + "-" + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
                params.put("versionCode", "10.009");
                params.put("versionName", "NFC_SDK_1.9");
                params.put("isSoftType", "0");
                params.put("interfaceType", "1");
                params.put("deviceType", "1");
                params.put("remarks", "test");
                // Builds the form body by joining one formatted entry per map key with "&";
                // HashMap keeps no fixed key order, so entry order can vary between runs.
                StringBuilder jo = new StringBuilder();
                int i = 0;
                for (String key : params.keySet()) {
                    // The counter puts "&" only between entries, never before the first one.
                    if (i > 0) {
                        jo.append("&");
                    }
                    // Each value is URL-encoded as UTF-8 before formatting, as the form content
                    // type set below requires.
                    String value = URLEncoder.encode(params.get(key), "utf-8");
                    jo.append(String.format("", key, value));
                    i++;
                }
                byte[] dadta = jo.toString().getBytes();
                URL url = new URL("http://auth.example/app/ImageDevice/addDeviceData.html");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                // Ten-second read and connect timeouts bound how long the worker thread can wait;
                // a timeout throws an IOException, which the handlers below turn into a failure.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(10000);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.connect();
                // The body is written and the stream closed before getResponseCode, which then
                // waits for the server's reply.
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                out.write(dadta);
                out.flush();
                out.close();
                int code = connection.getResponseCode();
                // Only HTTP 200 is parsed further; any other status clears authorized and reports
                // failure.
                if (code == 200) {
                    InputStream instream = connection.getInputStream();
                    // readStream returns null after a read error, so a null body and an empty body
                    // both end as failure.
                    String s = readStream(instream);
                    if (s == null || "".equals(s)) {
                        authorized = false;
                        authorMessage = "";
                        notifyFailed(authorMessage);
                        return;
                    }
                    JSONObject obj = new JSONObject(s);
                    // getString throws JSONException when "code" is missing, which lands in the
                    // JSONException handler and reports its message.
                    String code2 = obj.getString("code");
                    if ("200".equals(code2)) {
                        JSONObject data = obj.optJSONObject("data");
                        if (data != null) {
                            // optLong yields 0 when effectiveEndDate is missing, and 0 is never
                            // later than now, so the device then stays unauthorized.
                            expireTime = data.optLong("effectiveEndDate");
                            if (expireTime > System.currentTimeMillis()) {
                                authorized = true;
                                cardType = data.optString("type");
                                // A type other than 0, 1 or 2 leaves readTimes at whatever it held
                                // before.
                                switch (cardType) {
                                    case "0":
                                        readTimes = -1;
                                        break;
                                    case "1":
                                    case "2":
                                        readTimes = data.optInt("readTimes");
                                        break;
                                }
                            } else {
                                // This branch does not return: the device number and endpoints are
                                // still parsed below, and authorSuccess is still posted when
                                // serveDataList is present, with authorized left false.
                                authorized = false;
                                authorMessage = "";
                            }
                            String dn = data.optString("deviceNumber");
                            // Keeps the last 8 characters, e.g. "ABCD123456789" becomes
                            // "23456789"; a value of 8 characters or fewer fails authorization
                            // outright.
                            if (dn.length() > 8) {
                                deviceNumber = dn.substring(dn.length() - 8);
                            } else {
                                authorized = false;
                                authorMessage = "";
                                notifyFailed(authorMessage);
                                return;
                            }
                            JSONArray serveDataList = data.optJSONArray("serveDataList");
                            if (serveDataList != null) {
                                // Only entries whose status is "1" are used; a later active entry
                                // of the same type overwrites an earlier one.
                                for (int p = 0; p < serveDataList.length(); p++) {
                                    JSONObject pointObj = serveDataList.optJSONObject(p);
                                    if ("1".equals(pointObj.optString("status"))) {
                                        String type = pointObj.optString("type");
                                        if ("0".equals(type)) {  // 读卡服务
                                            primaryUrl = pointObj.optString("url");
                                            primaryPort = pointObj.optString("port");
                                        }
                                        if ("2".equals(type)) {   // 头像解码服务
                                            secondaryUrl = pointObj.optString("url");
                                            secondaryPort = pointObj.optString("port");
                                        }
                                        if ("3".equals(type)) {
                                            pointObj.optString("url");
                                            pointObj.optString("port");
                                        }
                                    }
                                }
                                // Success is posted even when the list has no usable entry;
                                // msg.obj carries the identifier that was sent as macId, and
                                // handler passes it to authorSuccess.
                                Message msg = new Message();
                                msg.what = 200;
                                msg.obj = macId;
                                handler.sendMessage(msg);
                            } else {
                                // A response without serveDataList fails authorization even though
                                // the licence fields were read and stored above.
                                authorized = false;
                                authorMessage = "";
                                notifyFailed(authorMessage);
                            }
                        } else {
                            authorized = false;
                            authorMessage = "";
                            notifyFailed(authorMessage);
                        }
                    } else {
                        // A non-200 code in the body sets cardType to 3, so readCardCore asks for
                        // authorization again at the next read; authorized keeps whatever value it
                        // had.
                        cardType = "3";
                        authorMessage = obj.optString("msg");
                        notifyFailed(authorMessage);
                    }
                } else {
                    authorized = false;
                    authorMessage = "";
                    notifyFailed(authorMessage);
                }
                connection.disconnect();
            } catch (JSONException e) {
                authorized = false;
                authorMessage = "" + e.getMessage();
                notifyFailed(authorMessage);
                e.printStackTrace();
            } catch (UnknownHostException e) {
                authorized = false;
                authorMessage = "";
                notifyFailed(authorMessage);
            } catch (IOException e) {
                authorized = false;
                authorMessage = e.toString();
                notifyFailed(authorMessage);
            } catch (NoSuchPaddingException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException |
                    InvalidKeyException | InvalidKeySpecException e) {
                authorized = false;
                authorMessage = e.toString();
                notifyFailed(authorMessage);
            } catch (Exception e) {
                authorized = false;
                authorMessage = e.toString();
                notifyFailed(authorMessage);
            }
        }).start();
    }

    /* 按 SN 号授权 */
    public void authorBySn(final String appKey, final String appSecret, boolean authorFlag) {
        // Same contract as getAuthor: the credentials are stored first, and nothing is sent when
        // no callback is set.
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.authorFlag = authorFlag;
        if (this.callback == null) {
            Log.e(Constants.TAG, "");
            return;
        }
        // Runs the request on a new thread; the request and response handling match getAuthor
        // except for how macId and deviceId are set.
        new Thread(() -> {
            try {
                String timeStamp = System.currentTimeMillis() + "";
                Map<String, String> params = new HashMap<>();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("appKey", appKey);
                jsonObject.put("appSecret", appSecret);
                jsonObject.put("timeStamp", timeStamp);
                params.put("sign", DeviceInfo.sign(jsonObject.toString().getBytes(), ""));
                // Uses only the serial number as macId, with no fallback; an empty value fails
                // before any request is made.
                String macId = DeviceInfo.getSerialNumber();
                if ("".equals(macId)) {
                    Log.e(Constants.TAG, "未获取到SN号！");
                    authorized = false;
                    authorMessage = "";
                    notifyFailed(authorMessage);
                    return;
                }
                params.put("macId", macId);
                // deviceId is fixed to "000" in this variant instead of being built from the
                // serial number and the id suffix.
                params.put("deviceId", "000");
                params.put("deviceName", Build.BRAND + "-" + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
                params.put("versionCode", "10.009");
                params.put("versionName", "NFC_SDK_1.9");
                params.put("isSoftType", "0");
                params.put("interfaceType", "1");
                params.put("deviceType", "1");
                params.put("remarks", "test");
                StringBuilder jo = new StringBuilder();
                int i = 0;
                for (String key : params.keySet()) {
                    if (i > 0) {
                        jo.append("&");
                    }
                    String value = URLEncoder.encode(params.get(key), "utf-8");
                    jo.append(String.format("", key, value));
                    i++;
                }
                byte[] dadta = jo.toString().getBytes();
                URL url = new URL("http://auth.example/app/ImageDevice/addDeviceData.html");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(10000);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.connect();
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                out.write(dadta);
                out.flush();
                out.close();
                int code = connection.getResponseCode();
                // From here on the flow matches getAuthor: HTTP 200, then body code "200", expiry,
                // quota, an 8-character device number and endpoints, each failure reported through
                // notifyFailed.
                if (code == 200) {
                    InputStream instream = connection.getInputStream();
                    String s = readStream(instream);
                    if (s == null || "".equals(s)) {
                        authorized = false;
                        authorMessage = "";
                        notifyFailed(authorMessage);
                        return;
                    }
                    JSONObject obj = new JSONObject(s);
                    String code2 = obj.getString("code");
                    if ("200".equals(code2)) {
                        JSONObject data = obj.optJSONObject("data");
                        if (data != null) {
                            expireTime = data.optLong("effectiveEndDate");
                            // An expired licence clears authorized but still continues to the
                            // device number and endpoint parsing below.
                            if (expireTime > System.currentTimeMillis()) {
                                authorized = true;
                                cardType = data.optString("type");
                                switch (cardType) {
                                    case "0":
                                        readTimes = -1;
                                        break;
                                    case "1":
                                    case "2":
                                        readTimes = data.optInt("readTimes");
                                        break;
                                }
                            } else {
                                authorized = false;
                                authorMessage = "";
                            }
                            String deviceNumber1 = data.optString("deviceNumber");
                            // A device number of 8 characters or fewer fails authorization, and
                            // the endpoints are then not read.
                            if (deviceNumber1.length() > 8) {
                                deviceNumber = deviceNumber1.substring(deviceNumber1.length() - 8);
                            } else {
                                authorized = false;
                                authorMessage = "";
                                notifyFailed(authorMessage);
                                return;
                            }
                            JSONArray serveDataList = data.optJSONArray("serveDataList");
                            if (serveDataList != null) {
                                for (int p = 0; p < serveDataList.length(); p++) {
                                    JSONObject pointObj = serveDataList.optJSONObject(p);
                                    if ("1".equals(pointObj.optString("status"))) {
                                        String type = pointObj.optString("type");
                                        if ("0".equals(type)) {  // 读卡服务
                                            primaryUrl = pointObj.optString("url");
                                            primaryPort = pointObj.optString("port");
                                        }
                                        if ("2".equals(type)) {   // 头像解码服务
                                            secondaryUrl = pointObj.optString("url");
                                            secondaryPort = pointObj.optString("port");
                                        }
                                        if ("3".equals(type)) {
                                            pointObj.optString("url");
                                            pointObj.optString("port");
                                        }
                                    }
                                }
                                Message msg = new Message();
                                msg.what = 200;
                                msg.obj = macId;
                                handler.sendMessage(msg);
                            } else {
                                authorized = false;
                                authorMessage = "";
                                notifyFailed(authorMessage);
                            }
                        } else {
                            authorized = false;
                            authorMessage = "";
                            notifyFailed(authorMessage);
                        }
                    } else {
                        // Marks the licence as rejected so that readCardCore requests
                        // authorization again on the next read.
                        cardType = "3";
                        authorMessage = obj.optString("msg");
                        notifyFailed(authorMessage);
                    }
                } else {
                    authorized = false;
                    authorMessage = "";
                    notifyFailed(authorMessage);
                }
                connection.disconnect();
            } catch (JSONException e) {
                authorized = false;
                authorMessage = "" + e.getMessage();
                notifyFailed(authorMessage);
                e.printStackTrace();
            } catch (UnknownHostException e) {
                authorized = false;
                authorMessage = "";
                notifyFailed(authorMessage);
            } catch (IOException e) {
                authorized = false;
                authorMessage = e.toString();
                notifyFailed(authorMessage);
            } catch (NoSuchPaddingException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException |
                    InvalidKeyException | InvalidKeySpecException e) {
                authorized = false;
                authorMessage = e.toString();
                notifyFailed(authorMessage);
            } catch (Exception e) {
                authorized = false;
                authorMessage = e.toString();
                notifyFailed(authorMessage);
            }
        }).start();
    }

    /* 按 IMEI 号授权 */
    public void authorByImei(final String appKey, final String appSecret, boolean authorFlag) {
        // Same contract as the other two methods: credentials are stored first, and nothing is
        // sent without a callback.
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.authorFlag = authorFlag;
        if (this.callback == null) {
            Log.e(Constants.TAG, "");
            return;
        }
        new Thread(() -> {
            try {
                String timeStamp = System.currentTimeMillis() + "";
                Map<String, String> params = new HashMap<>();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("appKey", appKey);
                jsonObject.put("appSecret", appSecret);
                jsonObject.put("timeStamp", timeStamp);
                params.put("sign", DeviceInfo.sign(jsonObject.toString().getBytes(), ""));
                // Identifies the device by IMEI looked up through the stored activity; a null or
                // empty result fails before any request.
                String macId = DeviceInfo.getImei((Context) NFCardReaderByRx.this.activity);
                if (macId == null || "".equals(macId)) {
                    Log.e(Constants.TAG, "未获取到IMEI号！");
                    authorized = false;
                    authorMessage = "";
                    notifyFailed(authorMessage);
                    return;
                }
                params.put("macId", macId);
                // deviceId is fixed to "000", as in authorBySn.
                params.put("deviceId", "000");
                params.put("deviceName", Build.BRAND + "-" + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
                params.put("versionCode", "10.009");
                params.put("versionName", "NFC_SDK_1.9");
                params.put("isSoftType", "0");
                params.put("interfaceType", "1");
                params.put("deviceType", "1");
                params.put("remarks", "test");
                StringBuilder jo = new StringBuilder();
                int i = 0;
                for (String key : params.keySet()) {
                    if (i > 0) {
                        jo.append("&");
                    }
                    String value = URLEncoder.encode(params.get(key), "utf-8");
                    jo.append(String.format("", key, value));
                    i++;
                }
                byte[] dadta = jo.toString().getBytes();
                URL url = new URL("http://auth.example/app/ImageDevice/addDeviceData.html");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(10000);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.connect();
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                out.write(dadta);
                out.flush();
                out.close();
                int code = connection.getResponseCode();
                // Response handling matches getAuthor: HTTP status first, then the body's own
                // code, then the data object.
                if (code == 200) {
                    InputStream instream = connection.getInputStream();
                    String s = readStream(instream);
                    if (s == null || "".equals(s)) {
                        authorized = false;
                        authorMessage = "";
                        notifyFailed(authorMessage);
                        return;
                    }
                    JSONObject obj = new JSONObject(s);
                    String code2 = obj.getString("code");
                    if ("200".equals(code2)) {
                        JSONObject data = obj.optJSONObject("data");
                        if (data != null) {
                            expireTime = data.optLong("effectiveEndDate");
                            // Quota is set only when the licence is still valid; an expired
                            // licence leaves readTimes and cardType unchanged.
                            if (expireTime > System.currentTimeMillis()) {
                                authorized = true;
                                cardType = data.optString("type");
                                switch (cardType) {
                                    case "0":
                                        readTimes = -1;
                                        break;
                                    case "1":
                                    case "2":
                                        readTimes = data.optInt("readTimes");
                                        break;
                                }
                            } else {
                                authorized = false;
                                authorMessage = "";
                            }
                            String deviceNumber1 = data.optString("deviceNumber");
                            if (deviceNumber1.length() > 8) {
                                deviceNumber = deviceNumber1.substring(deviceNumber1.length() - 8);
                            } else {
                                authorized = false;
                                authorMessage = "";
                                notifyFailed(authorMessage);
                                return;
                            }
                            JSONArray serveDataList = data.optJSONArray("serveDataList");
                            if (serveDataList != null) {
                                for (int p = 0; p < serveDataList.length(); p++) {
                                    JSONObject pointObj = serveDataList.optJSONObject(p);
                                    if ("1".equals(pointObj.optString("status"))) {
                                        String type = pointObj.optString("type");
                                        if ("0".equals(type)) {  // 读卡服务
                                            primaryUrl = pointObj.optString("url");
                                            primaryPort = pointObj.optString("port");
                                        }
                                        if ("2".equals(type)) {   // 头像解码服务
                                            secondaryUrl = pointObj.optString("url");
                                            secondaryPort = pointObj.optString("port");
                                        }
                                        if ("3".equals(type)) {
                                            pointObj.optString("url");
                                            pointObj.optString("port");
                                        }
                                    }
                                }
                                Message msg = new Message();
                                msg.what = 200;
                                msg.obj = macId;
                                handler.sendMessage(msg);
                            } else {
                                authorized = false;
                                authorMessage = "";
                                notifyFailed(authorMessage);
                            }
                        } else {
                            authorized = false;
                            authorMessage = "";
                            notifyFailed(authorMessage);
                        }
                    } else {
                        // A non-200 body code stores the server's msg text as the reason
                        // readCardCore shows and marks the licence as type 3.
                        cardType = "3";
                        authorMessage = obj.optString("msg");
                        notifyFailed(authorMessage);
                    }
                }  else {
                    authorized = false;
                    authorMessage = "";
                    notifyFailed(authorMessage);
                }
                connection.disconnect();
            } catch (JSONException e) {
                authorized = false;
                authorMessage = "" + e.getMessage();
                notifyFailed(authorMessage);
                e.printStackTrace();
            } catch (UnknownHostException e) {
                authorized = false;
                authorMessage = "";
                notifyFailed(authorMessage);
            } catch (IOException e) {
                authorized = false;
                authorMessage = e.toString();
                notifyFailed(authorMessage);
            } catch (NoSuchPaddingException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException |
                    InvalidKeyException | InvalidKeySpecException e) {
                authorized = false;
                authorMessage = e.toString();
                notifyFailed(authorMessage);
            } catch (Exception e) {
                authorized = false;
                authorMessage = e.toString();
                notifyFailed(authorMessage);
            }
        }).start();
    }

    /** 通知授权失败 */
    public final void notifyFailed(String msg) {
        // what 1001 routes to callback.authorFailed in handler; sending through the Handler moves
        // the call from the worker thread onto the main thread.
        Message message = new Message();
        message.what = 1001;
        message.obj = msg;
        handler.sendMessage(message);
    }

    /**
     * Static accessors let readCardCore's lambda and the static helpers read the shared state
     * without an instance reference.
     */
    public static Socket getSocket() {
        return socket;
    }

    public static String getCardType() {
        return cardType;
    }

    public static String getDeviceNumber() {
        return deviceNumber;
    }

    /**
     * Returns -1 for an unlimited licence; readCardCore treats values below zero on types 1 and 2
     * as an exhausted quota.
     */
    public static int getReadTimes() {
        return readTimes;
    }

    public static boolean isAuthorized() {
        return authorized;
    }

    /**
     * Bound to the main looper, so AuthorCallBack methods run on the UI thread whichever thread
     * posted the message.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // callback is read when the message is handled, so a callback set by a later init call
            // receives results from an earlier request.
            if (callback == null) {
                Log.e(Constants.TAG, "");
                return;
            }
            // Codes other than 200 and 1001 are ignored without any callback.
            switch (msg.what) {
                case 200:
                    // String.valueOf turns a null obj into the text "null" instead of throwing.
                    String macId = String.valueOf(msg.obj);
                    callback.authorSuccess(macId);
                    break;
                case 1001:
                    String s = String.valueOf(msg.obj);
                    callback.authorFailed(s);
                    break;
            }
        }
    };

    public void decodeImageForNet(byte[] bytes, final DecodeHeadForNetCallBack callback) {
        // Depends on secondaryUrl and secondaryPort from authorization; the two outcomes of
        // ImageDecoder are passed straight on to the caller's callback.
        ImageDecoder imageDecoder = new ImageDecoder(bytes, secondaryUrl, secondaryPort, new ImageDecoder.DecodeCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                callback.decodeSuccess(bitmap);
            }

            @Override
            public void onFailed(String msg) {
                callback.decodeFailed(msg);
            }
        });
        // Decoding starts here and reports back only through the DecodeCallback created above.
        imageDecoder.start();
    }

    /** 实时读卡 */
    public void readCardCore(final Intent intent, final ReadCallBack callback) {
        // Reset before subscribing, so progress starts at 1 and the first step adds 12, e.g. 1
        // becomes 13.
        readCount = 1;
        retryCount = 1;
        // The body runs on an io thread; each retry resubscribes and runs it again from the top,
        // including these authorization checks, while readCount carries over between attempts.
        Observable.create((ObservableOnSubscribe<String>) emitter -> {
            // A limited licence whose quota is below zero starts a fresh authorization and emits a
            // message instead of reading; the message is longer than 3 characters, so onNext sends
            // it to errorBack.
            if (("1".equals(getCardType()) || "2".equals(getCardType())) && getReadTimes() < 0) {
                getAuthor(getAppKey(this), getAppSecret(this), getAuthorFlag(this));
                emitter.onNext("读卡次数不足");
                return;
            } else if ("3".equals(getCardType())) {  // 鉴权失败
                // getAuthor runs on its own thread, so the message emitted here is the one stored
                // before that new request finishes.
                getAuthor(getAppKey(this), getAppSecret(this), getAuthorFlag(this));
                String authorMessage = getAuthorMessage(this);
                emitter.onNext(authorMessage);
                return;
            }else if (!isAuthorized()){  // 授权失败
                String authorMessage = getAuthorMessage(this);
                emitter.onNext(authorMessage);
                return;
            }
            try {
                // EXTRA_TAG carries the tag from the NFC intent; NfcB.get returns null when the
                // tag does not support NFC-B, which is reported as an unknown card type.
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                try {
                    nfcB = NfcB.get(tag);
                    if (null == nfcB) {
                        emitter.onError(new Exception("未知类型的卡片"));
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // onError here passes the failure to the retry predicate, which can run the
                    // whole attempt again.
                    emitter.onError(e);
                    return;
                }
                // First progress step; with retryCount 1 this takes readCount from 1 to 13.
                emitter.onNext(nextReadCount(this, retryCount));
                byte[] bytes = {};
                try {
                    // Connects only when not already connected, since connecting an NfcB that is
                    // already connected throws.
                    if (!nfcB.isConnected()) {
                        nfcB.connect();
                    }
                    nfcB.transceive(bytes);
                    nfcB.transceive(new byte[] {});
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while connecting or sending the two opening commands is reported
                    // as no ID card detected and counts as a failed attempt.
                    emitter.onError(new Exception("未检测到身份证"));
                    return;
                }
                byte[] atqb = nfcB.transceive(new byte[] {});
                // A reply shorter than 8 bytes emits an empty string; its length of 0 is at most
                // 3, so onNext treats it as progress.
                if (null == atqb || atqb.length < 8) {
                    emitter.onNext("");
                    return;
                }
                byte[] pupi = new byte[8];
                // The first 8 bytes of the reply are the value that is hex-encoded and encrypted
                // with appKey below.
                System.arraycopy(atqb, 0, pupi, 0, 8);
                byte[] encryptedPupi = CardCrypto.encrypt(getAppKey(this), DeviceInfo.toHexString(pupi));
                byte[] deviceNumber = getDeviceNumber().getBytes();
                byte[] bytes_E = new byte[] {(byte) 0xff, (byte) 0xff};
                // Request layout: encrypted bytes, then device number bytes, then two 0xff bytes;
                // e.g. 16 encrypted bytes and an 8-character device number give 26 bytes.
                byte[] bytes1 = new byte[encryptedPupi.length + deviceNumber.length + 2];
                System.arraycopy(encryptedPupi, 0, bytes1, 0, encryptedPupi.length);
                System.arraycopy(deviceNumber, 0, bytes1, encryptedPupi.length, deviceNumber.length);
                System.arraycopy(bytes_E, 0, bytes1, encryptedPupi.length + deviceNumber.length, 2);
                emitter.onNext(nextReadCount(this, retryCount));
                socket = CardCrypto.connect(primaryUrl, primaryPort);
                // Checked before the first write, so an unreachable service fails the attempt and
                // triggers a retry instead of a write error.
                if (CardCrypto.isUnavailable(socket)) {
                    emitter.onError(new Exception(""));
                    return;
                }
                socket.getOutputStream().write(bytes1);
                socket.getOutputStream().flush();
                byte[] inputBytes = new byte[1500];
                int length;
                byte[] recvBytes;
                InputStream inputStream = socket.getInputStream();
                // A single read into the 1500-byte buffer, trimmed to the count read; -1 means the
                // stream ended, which leaves recvBytes null.
                length = inputStream .read(inputBytes);
                if(length != -1)
                {
                    recvBytes = new byte[length] ;
                    System.arraycopy(inputBytes, 0, recvBytes, 0, length);
                } else {
                    recvBytes = null;
                }
                // At 1301 bytes or more this first reply is taken as the whole result: fixed
                // progress values 45, 72, 89 and 100 go out 100 ms apart, then its hex; 1301 bytes
                // give 2602 hex characters, which onNext accepts as card data.
                if (length >= 1301) {  // 服务端已直接返回完整数据
                    Thread.sleep(100);
                    emitter.onNext(String.valueOf(45));
                    Thread.sleep(100);
                    emitter.onNext(String.valueOf(72));
                    Thread.sleep(100);
                    emitter.onNext(String.valueOf(89));
                    Thread.sleep(100);
                    emitter.onNext(String.valueOf(100));
                    String str = DeviceInfo.toHexString(recvBytes);
                    emitter.onNext(str);
                    emitter.onComplete();
                    return;
                }
                byte[] bytes2 = {};
                // Two more card exchanges each lose their last byte and are packed, then go out
                // together in one write on the same socket.
                recvBytes = nfcB.transceive(new byte[] {});
                byte[] bytes3 = new byte[recvBytes.length - 1];
                if (bytes3.length >= 0) System.arraycopy(recvBytes, 0, bytes3, 0, bytes3.length);
                recvBytes = CardCrypto.pack(bytes2, bytes3);
                byte[] bytes4 = {};
                byte[] recvBytes1 = nfcB.transceive(new byte[] {});
                byte[] bytes5 = new byte[recvBytes1.length - 1];
                if (bytes5.length >= 0) System.arraycopy(recvBytes1, 0, bytes5, 0, bytes5.length);
                byte[] bytes6 = CardCrypto.pack(bytes4, bytes5);
                byte[] bytesSend1 = new byte[recvBytes.length + bytes6.length];
                System.arraycopy(recvBytes, 0, bytesSend1, 0, recvBytes.length);
                System.arraycopy(bytes6, 0, bytesSend1, recvBytes.length, bytes6.length);
                socket.getOutputStream().write(bytesSend1);
                socket.getOutputStream().flush();
                // Reuses the first 1500-byte buffer for the second reply; the copy below keeps
                // only the bytes actually read.
                byte[] recvBytes_1 = inputBytes;
                length = inputStream.read(recvBytes_1);
                byte[] inputBuf_1_tmp;
                if(length!=-1)
                {
                    inputBuf_1_tmp = new byte[length] ;

                    if(length>=0)
                        System.arraycopy(recvBytes_1, 0, inputBuf_1_tmp, 0, length);
                }
                else
                    inputBuf_1_tmp = null;
                recvBytes_1 = inputBuf_1_tmp;
                // The copy below takes 15 bytes from offset 5, so shorter replies fail the attempt
                // with a retryable timeout error.
                if (null == recvBytes_1 || recvBytes_1.length < 21) {
                    emitter.onError(new Exception("读卡解密超时错误1和2,请重试"));
                    return;
                }
                byte[] bytesSend2 = new byte[15];
                // Those 15 bytes of the service reply go to the card, and the card's answer, minus
                // its last byte, is packed for the service.
                System.arraycopy(recvBytes_1, 5, bytesSend2, 0, bytesSend2.length);
                byte[] bytes14 = nfcB.transceive(bytesSend2);
                byte[] bytesSend3 = new byte[bytes14.length - 1];
                System.arraycopy(bytes14, 0, bytesSend3, 0, bytesSend3.length);
                byte[] buf = {};
                byte[] sendBuf = CardCrypto.pack(buf, bytesSend3);
                socket.close();  // 上一段连接用完即关
                // Each later step sends on a freshly opened socket to the same primary endpoint.
                socket = CardCrypto.connect(primaryUrl, primaryPort);
                socket.getOutputStream().write(sendBuf);
                socket.getOutputStream().flush();
                byte[] tmp = {};
                // Another card exchange goes out on yet another new connection; its reply is read
                // from that same socket below.
                byte[] recvBytes2 = nfcB.transceive(new byte[] {});
                byte[] bytesSend4 = new byte[recvBytes2.length - 1];
                if (bytesSend4.length >= 0) System.arraycopy(recvBytes2, 0, bytesSend4, 0, bytesSend4.length);
                bytesSend4 = CardCrypto.pack(tmp, bytesSend4);
                socket.close();  // 上一段连接用完即关
                socket = CardCrypto.connect(primaryUrl, primaryPort);
                socket.getOutputStream().write(bytesSend4);
                socket.getOutputStream().flush();
                byte[] recvbytes3;
                byte[] buf1 = new byte[1500];
                length = socket.getInputStream().read(buf1);
                if (length >= 0) {
                    recvbytes3 = new byte[length];
                    System.arraycopy(buf1, 0, recvbytes3, 0, length);
                } else {
                    recvbytes3 = null;
                }

                // A reply shorter than 19 bytes, or an ended stream, fails the attempt with a
                // retryable error.
                if (null == recvbytes3 || recvbytes3.length < 19) {
                    emitter.onError(new Exception("读卡解密超时3和4,请重试"));
                    return;
                }

                // Same early result as after the first reply: 1301 or more bytes are emitted as
                // the final hex after the fixed progress values.
                if (length >= 1301)  // 服务端已直接返回完整数据
                {
                    Thread.sleep(100);
                    emitter.onNext(String.valueOf(45));
                    Thread.sleep(100);
                    emitter.onNext(String.valueOf(72));
                    Thread.sleep(100);
                    emitter.onNext(String.valueOf(89));
                    Thread.sleep(100);
                    emitter.onNext(String.valueOf(100));
                    String str = DeviceInfo.toHexString(recvbytes3);

                    emitter.onNext(str);
                    emitter.onComplete();
                    return;
                }


                // Again 15 bytes from offset 5 of the service reply are sent to the card as the
                // next command.
                byte[] bytesSend5 = new byte[15];
                System.arraycopy(recvbytes3, 5, bytesSend5, 0, bytesSend5.length);
                byte[] recvBytes5 = nfcB.transceive(bytesSend5);

                String echoString = DeviceInfo.toHexString(recvBytes5);
                // The card's answer must contain "9000" somewhere in its hex form, or the attempt
                // fails.
                if (!echoString.contains("9000"))
                {
                    emitter.onError(new Exception(""));
                    return;
                }

                // The card's answer, minus its last byte, is packed and written on the current
                // socket without opening a new one.
                byte[] bytesSend6 = new byte[recvBytes5.length - 1];
                System.arraycopy(recvBytes5, 0, bytesSend6, 0, bytesSend6.length);
                bytesSend6 = CardCrypto.pack(new byte[] {}, bytesSend6);
                socket.getOutputStream().write(bytesSend6);
                socket.getOutputStream().flush();

                byte[] bytes7_bmp_1_we = new byte[] {};
                // From here each step sends one command to the card and forwards its packed reply
                // on a new connection; false means the connection could not be made, which fails
                // the attempt.
                if (!transceiveAndSend(this, bytes7_bmp_1_we, new byte[] {})) {
                    emitter.onError(new Exception(""));
                    return;
                }

                byte[] bytes8_bmp_2_we = new byte[] {};
                if (!transceiveAndSend(this, bytes8_bmp_2_we, new byte[] {})) {
                    emitter.onError(new Exception(""));
                    return;
                }

                // Progress between groups of steps; with retryCount 1 and no earlier attempt
                // readCount is 37 here, then 49, 61 and 73 at the next three steps.
                emitter.onNext(nextReadCount(this, retryCount));

                byte[] bytes9_bmp_1_ge = new byte[] {};
                if (!transceiveAndSend(this, bytes9_bmp_1_ge, new byte[] {})) {
                    emitter.onError(new Exception(""));
                    return;
                }

                byte[] bytes10_bmp_2_ge = new byte[] {};
                if (!transceiveAndSend(this, bytes10_bmp_2_ge, new byte[] {})) {
                    emitter.onError(new Exception(""));
                    return;
                }

                byte[] bytes11_bmp_3_ge = new byte[] {};
                if (!transceiveAndSend(this, bytes11_bmp_3_ge, new byte[] {})) {
                    emitter.onError(new Exception(""));
                    return;
                }

                byte[] bytes12_bmp_4_ge = new byte[] {};
                if (!transceiveAndSend(this, bytes12_bmp_4_ge, new byte[] {})) {
                    emitter.onError(new Exception(""));
                    return;
                }

                // Fourth progress step, e.g. 37 becomes 49 with retryCount 1.
                emitter.onNext(nextReadCount(this, retryCount));

                byte[] bytes13_bmp_1_qian = new byte[] {};
                if (!transceiveAndSend(this, bytes13_bmp_1_qian, new byte[] {})) {
                    emitter.onError(new Exception(""));
                    return;
                }

                byte[] bytes14_bmp_2_qian = new byte[] {};
                if (!transceiveAndSend(this, bytes14_bmp_2_qian, new byte[] {})) {
                    emitter.onError(new Exception(""));
                    return;
                }

                byte[] bytes15_bmp_3_qian = new byte[] {};
                if (!transceiveAndSend(this, bytes15_bmp_3_qian, new byte[] {})) {
                    emitter.onError(new Exception(""));
                    return;
                }

                // Fifth progress step, e.g. 49 becomes 61 with retryCount 1.
                emitter.onNext(nextReadCount(this, retryCount));

                byte[] bytes16_bmp_1_hou = new byte[] {};
                if (!transceiveAndSend(this, bytes16_bmp_1_hou, new byte[] {})) {
                    emitter.onError(new Exception(""));
                    return;
                }

                byte[] bytes17_bmp_2_hou = new byte[] {};
                if (!transceiveAndSend(this, bytes17_bmp_2_hou, new byte[] {})) {
                    emitter.onError(new Exception(""));
                    return;
                }

                // Sixth progress step, e.g. 61 becomes 73; from 72 on each call adds only 1.
                emitter.onNext(nextReadCount(this, retryCount));

                // The last card exchange is packed and sent on a new socket, and the final reply
                // from the service is read from that socket.
                byte[] bytes18 = nfcB.transceive(new byte[] {});
                byte[] bytes19 = new byte[bytes18.length - 1];
                if (bytes19.length >= 0) System.arraycopy(bytes18, 0, bytes19, 0, bytes19.length);
                byte[] bytes20 = CardCrypto.pack(new byte[] {}, bytes19);
                socket.close();  // 上一段连接用完即关
                socket = CardCrypto.connect(primaryUrl, primaryPort);
                // An unavailable final connection fails the attempt and hands it to the retry
                // predicate.
                if (CardCrypto.isUnavailable(socket)) {
                    emitter.onError(new Exception(""));
                    return;
                }
                socket.getOutputStream().write(bytes20);
                socket.getOutputStream().flush();
                byte[] bytes21 = new byte[1500];
                byte[] recvBuf;
                length = socket.getInputStream().read(bytes21);
                // An ended stream leaves recvBuf null; the check below treats a null hex string as
                // a failed read.
                if (length != -1) {
                    recvBuf = new byte[length];
                    if (length >= 0) System.arraycopy(bytes21, 0, recvBuf, 0, length);
                } else {
                    recvBuf = null;
                }
                // 解析读卡数据
                String str = DeviceInfo.toHexString(recvBuf);
                // 2602 hex characters are 1301 bytes, the same size the early paths accept; quota
                // is consumed only here, not on those early paths.
                if (null != str && str.length() >= 2602) {  // 读取成功
                    if (getReadTimes() != -1) {
                        // The returned value is ignored; only the side effect on readTimes matters
                        // here.
                        decrementReadTimes();
                    }
                    emitter.onNext(str);
                    emitter.onComplete();
                    return;
                } else {  // 读卡失败
                    emitter.onError(new Exception(""));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Unexpected exceptions, such as an array sized -1 from an empty card reply, fail
                // the attempt and go through the retry predicate.
                emitter.onError(e);
                return;
            } finally {
                // Runs on every exit, including returns after emitted messages, so each retry
                // starts with the socket and card closed.
                closeConnections(this);  // 关闭连接
            }
        }).retry((integer, throwable) -> {
            // RxJava counts retries from 1, so the predicate allows counts 1 to 5: at most five
            // retries, six attempts in all.
            retryCount = integer;
            return integer < 6;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
            }
            @Override
            public void onNext(String obj) {
                // Strings are routed by length: 2602 or more is card data, 3 or fewer is progress
                // such as "37", and anything else is an error message.
                if (obj.length() >= 2602) { // 读卡成功
                    UserInfo newInfo = null;
                    // 十六进制字符串转为字节数组
                    byte[] data;
                    if (!"".equals(obj)) {
                        // Two hex characters make one byte, e.g. "1F" parses to 31; the array is
                        // half the string's length.
                        byte[] hex = obj.getBytes();
                        int hexLength = hex.length;
                        data = new byte[hexLength / 2];
                        for (int i = 0; i < hexLength; i += 2) {
                            data[i / 2] = (byte) Integer.parseInt(new String(hex, i, 2), 16);
                        }
                    } else {
                        data = null;
                    }
                    try {
                        // 文字信息从第 19 字节开始
                        int textLength = ((data[15] & 0xff) << 8) + (data[16] & 0xff);
                        byte[] text = new byte[textLength];
                        for (int i = 0; i < textLength; i++) {
                            text[i] = data[i + 19];
                        }
                        // An index past the data, a parse error or null data all leave newInfo
                        // null through the catch below.
                        newInfo = UserInfoParser.parse(text);
                    } catch (Exception e) {
                        // 解析失败时回调 null
                    }
                    // successRead gets null when parsing failed; headMsg always gets the full hex
                    // string for later image decoding.
                    callback.successRead(newInfo);
                    callback.headMsg(obj);
                } else if (obj.length() <= 3) {  // 读卡进度
                    // Progress text is the number followed by a percent sign and a request not to
                    // move the card.
                    callback.processBack(obj + "%," + "请勿移动身份证");
                } else {
                    callback.errorBack(obj);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Receives the last error once the retry predicate refuses, i.e. after the sixth
                // failed attempt; a null message is passed on as null.
                callback.errorBack(e.getMessage());
            }

            @Override
            public void onComplete() {
                // Resets progress for the next read; completion is signalled to the caller as an
                // empty progress string.
                readCount = 1;
                callback.processBack("");
            }
        });
    }

    /** 计算下一步的读卡进度 */
    public static String nextReadCount(NFCardReaderByRx rx, int retryCount) {
        // With retryCount 1 and readCount 1 the calls return 13, 25, 37, 49, 61, 73 and then 74,
        // 75 and so on; with retryCount 2 from 61 they return 85, then 86.
        if (readCount < 72) {
            readCount = readCount + retryCount * 12;
        } else {
            readCount++;
        }
        return String.valueOf(readCount);
    }

    /**
     * Static accessors over the instance fields, used from readCardCore's lambda and the static
     * helpers below.
     */
    public static String getPrimaryPort(NFCardReaderByRx rx) {
        return rx.primaryPort;
    }

    public static String getAppKey(NFCardReaderByRx rx) {
        return rx.appKey;
    }
    public static String getAppSecret(NFCardReaderByRx rx) {
        return rx.appSecret;
    }
    public static boolean getAuthorFlag(NFCardReaderByRx rx) {
        return rx.authorFlag;
    }
    public static String getAuthorMessage(NFCardReaderByRx rx) {
        return rx.authorMessage;
    }
    public static String getPrimaryUrl(NFCardReaderByRx rx) {
        return rx.primaryUrl;
    }

    public static NfcB getNfcB() {
        return nfcB;
    }

    public static Integer getRetryCount() {
        return retryCount;
    }

    /**
     * Post-decrement: returns the value before subtracting one, e.g. 5 returns 5 and leaves 4.
     */
    public static int decrementReadTimes() {
        return readTimes --;
    }

    /**
     * Replaces the shared card handle and returns the value just stored.
     */
    public static NfcB setNfcB(NfcB nfcB) {
        NFCardReaderByRx.nfcB = nfcB;
        return NFCardReaderByRx.nfcB;
    }

    /**
     * Replaces the shared socket and returns the value just stored.
     */
    public static Socket setSocket(Socket socket) {
        NFCardReaderByRx.socket = socket;
        return NFCardReaderByRx.socket;
    }

    public static void closeConnections(NFCardReaderByRx rx) {
        try {
            // Closes the socket first, then the card; an IOException from the socket close skips
            // the card close and is only printed.
            if (null != socket && !socket.isClosed()) socket.close();
            if (null != nfcB && nfcB.isConnected()) nfcB.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 向卡片发送指令, 将应答打包后发往读卡服务; 连接不可用时返回 false */
    public static boolean transceiveAndSend(NFCardReaderByRx rx, byte[] transceive, byte[] send)
            throws Exception
    {
        // Uses the shared card handle that readCardCore set, so this can run only during a read.
        byte[] bytes2 = getNfcB().transceive(transceive);
        // Drops the last byte of the card reply; an empty reply makes the size -1, which throws
        // NegativeArraySizeException up to readCardCore's catch.
        byte[] recvBytes = new byte[bytes2.length - 1];
        if (recvBytes.length >= 0) System.arraycopy(bytes2, 0, recvBytes, 0, recvBytes.length);
        recvBytes = CardCrypto.pack(send, recvBytes);
        // socket is never null here, because readCardCore opens one before its first call to this
        // method.
        socket.close();  // 上一段连接用完即关
        socket = CardCrypto.connect(rx.primaryUrl, rx.primaryPort);
        // On false the caller emits an error, which makes the whole read attempt retry.
        if (CardCrypto.isUnavailable(socket)) {
            return false;
        }
        // The packed reply is written on the new socket; no reply is read here, and later steps
        // close this socket before opening the next one.
        socket.getOutputStream().write(recvBytes);
        socket.getOutputStream().flush();
        return true;
    }

    public String readStream(InputStream is) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Reads until the end of the stream in 1024-byte chunks, so the whole response body is
            // gathered before decoding.
            while ((len = is.read(buffer)) != -1) {
                bo.write(buffer, 0, len);
            }
            bo.close();
            is.close();
            byte[] bytes = bo.toByteArray();
            // Decodes with the platform default charset, which is UTF-8 on Android.
            String data = new String(bytes);
            return data;
        } catch (Exception e) {
            // Any exception is logged and null returned; the authorization methods treat null as a
            // failed response.
            Log.e("", e.toString());
        }
        return null;
    }

    public void onResume()
    {
    }
    public void onPause() {}
}
