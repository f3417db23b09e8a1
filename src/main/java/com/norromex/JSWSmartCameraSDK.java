/*
 * Keeps one process-wide instance that starts and stops a native peer-to-peer layer (PPCS_APIs)
 * and an AES codec together. The native layer gets a fixed init parameter chosen by region. init
 * picks that parameter for the given AREA and starts the AES codec only after the native call
 * returns 0. On failure it releases the init flag so a later call can retry. destroy tears both
 * down only when a successful init is still in effect. getSearchDIDConfig reads the area stored by
 * init, so init must run first.
 */
package com.norromex;

import com.decoder.util.AESCodec;
import com.p2p.pppp_api.PPCS_APIs;

import java.util.concurrent.atomic.AtomicBoolean;

public class JSWSmartCameraSDK {
    /**
     * Global switch shared by all callers; within this class only the two static accessors below
     * touch it.
     */
    private static boolean sDebug;

    /**
     * 根据国家地区和大洲
     */
    public enum AREA {
        CHINA,
        EU,
        US,
    }
    private static final String PPPP_INIT_PARAM_EU = "EDGGFCBNKAJCGOJHEGHMFCEMHBNLHKNGHGFMBECHABJDLEKADDAHCMPEGPLKIKLJAHMLKHDPOJMGBMCMJLNBJL:jswEU";
    private static final String PPPP_INIT_PARAM_US = "ECGBFFBJKAIEGHJAEBHLFGEMHLNBHCNIGEFCBNCIBIJALMLFCFAPCHODHOLCJNKIBIMCLDCNOBMOAKDMJGNMIJBJML";
    private static final String PPPP_INIT_PARAM_ALIYUN = "EBGDEJBJKGJFGJJPENHHFKEDHGNMHPNFGLFNBHCPAJJHLPKLDIAFCLPDGMLIIILIAMMLKHDEOGNGBDCHJAME\0";

    private final AtomicBoolean mIsInit = new AtomicBoolean();//线程安全，修改或获取一个变量而不会被其他线程打断的机制
    private AREA mSDKArea;

    public void destroy() {
        // getAndSet(false) returns the previous value, so teardown runs once per successful init;
        // destroy before init, or a second destroy, does nothing.
        if (mIsInit.getAndSet(false)) {
            PPCS_APIs.PPCS_DeInitialize();
            AESCodec.AES_Deinit();
        }
    }

    /**
     * 如果是EU地区的认证码用WAI8，其他所有地区一律使用WAI0
     */
    public String getSearchDIDConfig() {
        // mSDKArea is only assigned inside init, so calling this before any init throws.
        if (mSDKArea == null) {
            throw new RuntimeException("SDK not initialized yet.");
        }
        return mSDKArea == AREA.EU ? "WAI8" : "WAI0";//AREA.EU除此以外都为WAI0
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static JSWSmartCameraSDK getInstance() {
        return InstanceHolder.sInstance;
    }

    public int init() {
        return init(AREA.US);
    }

    /**
     * Only the first successful call initializes. Later calls return 0 without touching the native layer
     * until destroy clears the flag.
     */
    public synchronized int init(AREA area) {
        // Claiming the flag first means a concurrent or repeated call returns 0, the same code as
        // a fresh success.
        if (mIsInit.getAndSet(true)) {//当前的系统是开始了的
            return 0;
        }
        // Stored before the native call, so the area stays recorded even when initialization fails
        // below.
        mSDKArea = area;
        int result;
        switch (area) {
            case CHINA:
                result = PPCS_APIs.PPCS_Initialize(PPPP_INIT_PARAM_ALIYUN.getBytes());
                break;
            case EU:
                result = PPCS_APIs.PPCS_Initialize(PPPP_INIT_PARAM_EU.getBytes());
                break;
            case US:
                result = PPCS_APIs.PPCS_Initialize(PPPP_INIT_PARAM_US.getBytes());
                break;
            // Not reached by the three current constants; -1 would take the failure branch and
            // release the flag.
            default:result = -1;
        }
        // For example, a non-zero native result skips AES_Init and clears the flag, so the next
        // init(area) call tries again from scratch.
        if (result == 0) {
            AESCodec.AES_Init();
        } else {
            mIsInit.set(false);
        }
        return result;
    }

    /**
     * The JVM initializes this nested class on the first getInstance call, so the single instance
     * is created lazily and exactly once under class-initialization locking.
     */
    private static final class InstanceHolder {
        private static final JSWSmartCameraSDK sInstance = new JSWSmartCameraSDK();
    }
}
