/*
 * Sends analytics events to the report URL one at a time on a dedicated "real-time" HandlerThread.
 * getInstance creates a single shared reporter with double-checked locking. reportEvent wraps a
 * key and a value in JSON and posts it as a message. The handler thread then encrypts that body,
 * posts it, and reads the status from the answer's responseHeader.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

import elvetia.gamebox.HttpClientUtils;
import elvetia.gamebox.RequestOptions;

public class RealTimeReporter {
    private static final String TAG = "RealTimeReporter";
    /**
     * volatile so that double-checked locking in getInstance never hands out a reporter that is
     * only partly built.
     */
    private static volatile RealTimeReporter sReporter;
    private Context mContext;

    private HandlerThread mHandlerThread;
    private static final int MSG_REPORT_EVENT_JSON = 1;
    private Handler mHandler;

    private RealTimeReporter(Context context) {
        // Keeps the application context, so the reporter does not hold on to the caller's
        // activity.
        this.mContext = context.getApplicationContext();
        init();
    }

    /**
     * Only the first caller's context is used; contexts passed in later calls are ignored.
     */
    public static RealTimeReporter getInstance(Context context) {
        if (sReporter == null) {
            synchronized (RealTimeReporter.class) {
                if (sReporter == null) {
                    sReporter = new RealTimeReporter(context);
                }
            }
        }
        return sReporter;
    }

    /**
     * Starts the thread before the Handler is made on its looper; getLooper waits for the thread
     * to be ready.
     */
    private void init() {
        mHandlerThread = new HandlerThread("real-time");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                processMsg(msg);
            }
        };
    }

    /**
     * Only MSG_REPORT_EVENT_JSON is handled; any other message is dropped.
     */
    private void processMsg(Message msg) {
        switch (msg.what) {
            case MSG_REPORT_EVENT_JSON:
                reportToServer((String) msg.obj, ServerUrl.REPORT_URL);
                break;
            default:
                break;
        }
    }

    /**
     * Reports count as accepted only when responseHeader.status is 200. A null answer, a missing
     * header or any exception leaves status at -1 and gives false.
     */
    private boolean reportToServer(String uploadBody, String url) {
        int status = -1;
        try {
            // The body is encrypted by RequestHelper before sending, and default RequestOptions
            // are used.
            String rsp = HttpClientUtils.postBody(mContext,
                    url,
                    RequestHelper.encryptPostBody(uploadBody).getBytes(),
                    new RequestOptions()
            );
            if (rsp != null) {
                JSONObject rspHeader = new JSONObject(rsp).optJSONObject("responseHeader");
                if (rspHeader != null) {
                    status = rspHeader.optInt("status", -1);
                }
            }
        } catch (Exception e) {
        }
        return status == 200;
    }

    /**
     * Messages run in the order they were posted, so events reach the server one at a time in call
     * order. If building the JSON fails, nothing is sent.
     */
    public void reportEvent(String key, JSONObject jsonValue) {
        JSONObject request = new JSONObject();
        try {
            request.put("key", key);
            // A JSONObject value is nested as an object in the body.
            request.put("value", jsonValue);
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_REPORT_EVENT_JSON;
            msg.obj = request.toString();
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            // no op
        }
    }

    public void reportEvent(String key, String jsonValue) {
        JSONObject request = new JSONObject();
        try {
            request.put("key", key);
            // A String value is stored as a string, so any JSON it holds is sent escaped rather
            // than nested.
            request.put("value", jsonValue);
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_REPORT_EVENT_JSON;
            msg.obj = request.toString();
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            // no op
        }
    }
}
