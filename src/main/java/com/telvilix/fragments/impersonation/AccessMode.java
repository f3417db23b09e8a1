/*
 * Enum of two access modes, each pairing an integer value with a display string resource;
 * getFromValue maps a stored integer back to a mode.
 */
package com.telvilix.fragments.impersonation;

import com.telvilix.R;
import com.telvilix.enums.helix.Displayable;

public enum AccessMode implements Displayable
{
	PRIVATE(0, R.string.private_mode),
	FULL(1, R.string.full_access);

	public static AccessMode getFromValue(int val)
	{
		// Only 1 yields FULL; 0 and any other value, e.g. 2 or -1, fall back to PRIVATE.
		return (val == 1) ? FULL : PRIVATE;
	}

	private final int mValue;
	private final int mStringResourceId;

	AccessMode(int val, int stringResourceId)
	{
		mValue = val;
		mStringResourceId = stringResourceId;
	}

	@Override
	public int getStringResourceId()
	{
		return mStringResourceId;
	}

	public int getValue()
	{
		return mValue;
	}
}
