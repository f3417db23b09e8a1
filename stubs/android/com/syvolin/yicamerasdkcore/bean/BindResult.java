/*
 * Fields stay 0 and null until YiCameraSdkService.checkBindcode fills them; toString is the only
 * behaviour.
 */
package com.syvolin.yicamerasdkcore.bean;

/** Stand-in for the Yi camera SDK bind state (not served): state 1 is bound. */
public class BindResult {

    public int state;
    public String uid;

    @Override
    public String toString() {
        return "BindResult{state=" + state + ", uid=" + uid + "}";
    }
}
