/*
 * Checks that every RequestStatus reads back from its own value through getFromValue, and that
 * getFromValue(9) gives PENDING.
 */
package com.telvilix.fragments;

import static org.junit.Assert.assertEquals;

import com.telvilix.fragments.impersonation.RequestStatus;

import org.junit.Test;

/**
 * A stored request status reads back as the status it was stored from.
 */
public class RequestStatusTest {

    @Test
    public void everyStatusReadsBackFromItsValue() {
        for (RequestStatus status : RequestStatus.values()) {
            assertEquals(status, RequestStatus.getFromValue(status.getValue()));
        }
        assertEquals(RequestStatus.PENDING, RequestStatus.getFromValue(9));
    }
}
