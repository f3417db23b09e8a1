/*
 * Both Singles are lazy: the HTTP call runs on each subscription, and a failure reaches the
 * subscriber as the IllegalStateException from YiCameraSdk.call.
 */
package com.syvolin.yicamerasdkcore;

import com.syvolin.yicamerasdkcore.bean.BindResult;

import org.json.JSONObject;

import io.reactivex.Single;

/** Stand-in for the Yi camera SDK's binding service (not served). */
public class YiCameraSdkService {

    private static final YiCameraSdkService sInstance = new YiCameraSdkService();

    public static YiCameraSdkService instance() {
        return sInstance;
    }

    /** A one-time code that a camera shows back to the cloud once it has joined the network. */
    public Single<String> getBindCode(String serial) {
        return Single.fromCallable(() -> YiCameraSdk.call("POST", "/bindcodes", new JSONObject().put("serial", serial))
                .getJSONObject("data").getString("bindCode"));
    }

    /** state 1 once a camera has bound with the code, with its uid. */
    public Single<BindResult> checkBindcode(String bindCode) {
        return Single.fromCallable(() -> {
            JSONObject data = YiCameraSdk.call("GET", "/bindcodes/" + bindCode, null).getJSONObject("data");
            BindResult result = new BindResult();
            result.state = data.optInt("state");
            result.uid = data.optString("uid", null);
            return result;
        });
    }
}
