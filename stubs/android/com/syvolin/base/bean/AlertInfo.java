/*
 * Nothing here sets mDid; it stays null until a caller assigns it.
 */
package com.syvolin.base.bean;

/** Stand-in for the Yi camera SDK push alert (not served): mDid is the device id of the alert. */
public class AlertInfo {

    public String mDid;
}
