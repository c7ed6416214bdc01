/*
 * Formats the current local date and time in the default locale's FULL date and time styles, and
 * either prints it to standard error (with or without a newline) or returns it as a string.
 */
package com.pelrivo.lib;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A Date/Time class for displaying the date and time.
 *
 */

public class DateTime
{
    public DateTime()
    {
    }

    public static void print()
    {
		// Building a formatter on each call avoids sharing a DateFormat, which is not thread-safe,
		// between threads.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
		Calendar cal = Calendar.getInstance();
		Date d = cal.getTime();
		String s = df.format(d);
		System.err.print(s);

    }

    public static String str()
    {
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
		Calendar cal = Calendar.getInstance();
		Date d = cal.getTime();
		String s = df.format(d);

		return(s);
    }

    public static void println()
    {
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
		Calendar cal = Calendar.getInstance();
		Date d = cal.getTime();
		String s = df.format(d);
		System.err.println(s);
    }

}
