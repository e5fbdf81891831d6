/*
 * Pairs a fixed UTC zone with the encoded seconds of a Date, which defaults to the current time.
 */
package com.melvitra.serialize.types.datetime;

import java.util.Date;

public class DateTime
{
	public DateTimeZone zone = new DateTimeZone();
	public DateTimeData data;

	public DateTime()
	{
		data = new DateTimeData(new Date());
	}

	public DateTime(Date date)
	{
		data = new DateTimeData(date);
	}
}
