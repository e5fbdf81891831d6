/*
 * Splits a Date's milliseconds into offset whole seconds and a binary fraction, both computed once
 * in the constructor.
 */
package com.melvitra.serialize.types.datetime;

import java.util.Date;

public class DateTimeData
{
	private long epoch_second;
	private long partial_second;
	private Date date;

	public DateTimeData(final Date date)
	{
		this.date = date;
		// epoch seconds are stored shifted by 2^62
		long epochOffset = 4611686018427387904L;
		long time = this.date.getTime();
		// For example, 1500 ms gives 1 + 2^62 seconds and a fraction of 2^62, which is half of
		// 2^63.
		this.epoch_second = time / 1000 + epochOffset;
		// fraction of the second, scaled to 2^63
		this.partial_second = (long)(time % 1000 * Math.pow(2, 63)/1000);
	}

	public long getEpochSecond()
	{
		return epoch_second;
	}

	public long getPartialSecond()
	{
		return partial_second;
	}

	public Date getDate()
	{
		return date;
	}
}
