/*
 * Enum of the six states of a request, each pairing an integer value with a display string
 * resource; getFromValue maps a stored integer back to a status.
 */
package com.telvilix.fragments.impersonation;

import com.telvilix.R;
import com.telvilix.enums.helix.Displayable;

public enum RequestStatus implements Displayable
{
	PENDING(0, R.string.request_pending),
	ACTIVE(1, R.string.request_granted),
	EXPIRED(2, R.string.request_expired),
	TIMEOUT(3, R.string.request_timeout),
	DENIED(4, R.string.request_denied),
	FAILED(5, R.string.request_failed);

	public static RequestStatus getFromValue(int val)
	{
		// Values 1 to 5 map to their constants; 0 and any other value, e.g. 6 or -1, fall back to
		// PENDING.
		switch(val)
		{
			case 1:
				return ACTIVE;
			case 2:
				return EXPIRED;
			case 3:
				return TIMEOUT;
			case 4:
				return DENIED;
			case 5:
				return FAILED;
		}

		return PENDING;
	}

	private final int mValue;
	private final int mStringResourceId;

	RequestStatus(int val, int stringResourceId)
	{
		mValue = val;
		mStringResourceId = stringResourceId;
	}

	public int getValue()
	{
		return mValue;
	}

	@Override
	public int getStringResourceId()
	{
		return mStringResourceId;
	}
}
