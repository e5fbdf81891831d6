/*
 * Reports a constant zone: mode index 1 and a UTC offset of zero minutes.
 */
package com.melvitra.serialize.types.datetime;

public class DateTimeZone
{
	public int getModeIndex()
	{
		return 1;
	}

	public int getUtcOffsetMinutes()
	{
		return 0;
	}
}
