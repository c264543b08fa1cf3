package com.brirevex;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeUtil {

	// Converts a string in any of the following formats, into seconds and
	// returns the total seconds.
	// dd:hh:mm:ss
	// hh:mm:ss
	// hh:mm
	// mm
	public static Integer toSeconds(String a_time)
	{
		// Examples: "1:02:03:04" gives 86400 + 7200 + 180 + 4 = 93784. "01:30" is hours and
		// minutes, giving 5400. A single value is minutes, so "5" gives 300. Five or more pieces
		// give 0.
		Integer result = null;
		
		// Extract the numeric values.
		String [] pieces = a_time.split(":");
		Integer days = new Integer(0);
		Integer hours = new Integer(0);
		Integer minutes = new Integer(0);
		Integer seconds = new Integer(0);
		
		if (pieces.length == 4)
		{
			days = Integer.parseInt(pieces[0]);
			hours = Integer.parseInt(pieces[1]);
			minutes = Integer.parseInt(pieces[2]);
			seconds  = Integer.parseInt(pieces[3]);
		}
		
		if (pieces.length == 3)
		{
			hours = Integer.parseInt(pieces[0]);
			minutes = Integer.parseInt(pieces[1]);
			seconds  = Integer.parseInt(pieces[2]);
		}
		
		if (pieces.length == 2)
		{
			hours = Integer.parseInt(pieces[0]);
			minutes = Integer.parseInt(pieces[1]);
		}
		
		if (pieces.length == 1)
		{
			minutes = Integer.parseInt(pieces[0]);
		}
		
		Integer daySeconds = ((days * 24) * 60) * 60;
		Integer hourSeconds= (hours * 60) * 60;
		Integer minuteSeconds = minutes * 60;
		result = new Integer(daySeconds + hourSeconds + minuteSeconds +seconds);
		
		return result;		
	}
	
	// Returns the epoch seconds at the start of the current (GMT) day.
	public static Integer startOfDay()
	{	
		// Integer division by 86400 drops the seconds into the day, giving UTC midnight. For
		// example, 100000 becomes 86400. The int cast holds epoch seconds only until 2038.
		Integer now =(int) (System.currentTimeMillis() / 1000L);
		
		Integer secondsInAday = new Integer(86400); // Seconds in a 24 hour day.
		Integer todaysSeconds = Integer.valueOf(now / secondsInAday).intValue();
		
		return todaysSeconds.intValue() * secondsInAday.intValue();
	}		
	
	// Returns the epoch seconds at the start of the current day,
	// shifted by the local time zone offset.
	public static Integer startOfLocalDay()
	{	
		Integer now =(int) (System.currentTimeMillis() / 1000L);
		
		Integer secondsInAday = new Integer(86400); // Seconds in a 24 hour day.
		Integer todaysSeconds = Integer.valueOf(now / secondsInAday).intValue();
		
		// Subtracts the current zone offset from UTC midnight of the UTC date. At UTC+2, 7200 is
		// subtracted.
		return (todaysSeconds.intValue() * secondsInAday.intValue()) - (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
	}			

	// Returns the number of full hours elapsed since the start of the current day.
	public static Integer hoursToday()
	{
		// Counted from UTC midnight, so 10:45 UTC gives 10 whatever the local zone is.
		Integer secondsInAHour = new Integer(3600); // 3600 seconds in an hour
		Integer now =(int) (Calendar.getInstance().getTimeInMillis() / 1000L);
		
		// Seconds elapsed since the beginning of the day.
		Integer secondsInAday = new Integer(86400); // Seconds in a 24 hour day.
		Integer todaysSeconds = Integer.valueOf(now / secondsInAday).intValue();
		Integer startOfDay = todaysSeconds.intValue() * secondsInAday.intValue();
		
		// Iime Elapsed = now - start of day
		Integer timeElapsed = Integer.valueOf(now - startOfDay).intValue();
		
		// Hours Elapsed = time Elapsed/seconds in an hour		
		return Integer.valueOf(timeElapsed / secondsInAHour).intValue();
	}	
	
	public static String formatSeconds(Integer seconds)
	{
		String result = "none";
		// Any negative value returns "none".
		if (seconds > -1)
		{
			Integer hours = seconds / 3600;
			Integer mins = (seconds - ((hours * 60) * 60)) / 60;
			String strHours = hours.toString();
			if (strHours.length() == 1)
				strHours = "0" + strHours;
			
			String strMins = mins.toString();
			if (strMins.length() == 1)
				strMins = "0" + strMins;
			
			result = strHours + ":" + strMins;
		}
		
		return result;
	}
	
	//Converts a date string in the format:
	// [dd/mm/[yy]yy][:hh:mm:ss]
	// to an integer representing the startOfDay relevant to the 
	// specified day, plus the seconds relevant to the date strings time
	// portion.
	//  e.g.:
	//  "02/07/2008:19:06:56"
	public static Integer parseTimeString(String a_timeString) throws Exception
	{
		// Example: "02/07/2008:19:06:56" splits at the first ":" into the date "02/07/2008" and
		// the time "19:06:56". Without a "/", the whole string is a time added to the current UTC
		// day.
		Integer result = null;
		String temp = null;
		String datePart = "";
		String timePart = "";
		
		try
		{
			if ((a_timeString.length() != 0) && (StringUtils.isBlank(a_timeString) == false))
			{					 
			// First we remove white-space from the given date string.
			a_timeString = StringUtils.removeWhitespace(a_timeString);
			temp = a_timeString;
			
			// We separate the date from the rest according to
			// the presence , or lack of, a ":" character.
			if (temp.indexOf('/') > -1)
			{
				Integer colonIndex = temp.indexOf(":");
				if (colonIndex > -1)
				{
					datePart = temp.substring(0,colonIndex);
					if (temp.length() > colonIndex)
						timePart = temp.substring(colonIndex + 1);
				}
				else
					datePart = temp;
				
				// we need to extract the date, without the time and proceed to
				// parse it.
				temp = datePart;
				result = parseDate(temp);
			}
			else
			{
				// If the date part is missing, then we assume the timeString only
				// contains a time part. and we proceed to use the current day.
				
				// The following will give integer division.
				result = (Integer.valueOf((int) (System.currentTimeMillis() / 1000L)) / 86400 ) * 86400;
				timePart = a_timeString;
			}
			
			// The remaining string will be assumed to be a time stamp.
			temp = timePart;
			// The time needs at least hh:mm:ss. Fewer fields throw, and the catch turns that into
			// the format Exception, dropping the original cause.
			if ((temp.length() > 0) && (StringUtils.isBlank(temp) == false))
				result += parseHms(temp);
			}
			else
				result = null;
		}
		catch(Exception e)
		{
			throw new Exception("Invalid Time String format given:" + 
					a_timeString + " . Valid format is:[dd/mm/[yy]yy][:hh:mm:ss]");
		}
		return result;
	}
	
	/**
	 * Reads dd/mm/yy[yy] in the local time zone. Months are 1-based in the text and 0-based for
	 * Calendar. GregorianCalendar is lenient, so "32/01/2008" becomes 1 February.
	 */
	public static int parseDate(String a_theDate)
	{
		Integer result = null;
		String [] value = null;
		Boolean fOK = true;
		
		try
		{					
			// The date is split into day, month and year by "/".
			value = StringUtils.split(a_theDate,"/",-1);
			
			Integer day = Integer.parseInt(value[0]);
			Integer month = Integer.parseInt(value[1]) - 1;
			Integer year = Integer.parseInt(value[2]);
			
			// The year might be specified in two digit format.
			if (year.compareTo(100) < 0)
			{
				// With century 20, "08" becomes 2008.
				Integer century = currentCentury();
				year += century * 100;
			}
			
			// Creates a calendar Date corresponding to the begining
			// of the day.
			GregorianCalendar calendar = new GregorianCalendar(year,month,day,
					0,0,0);
			
			// Seconds since the epoch at the beginning of that day.
			result = (int) (calendar.getTime().getTime() / 1000L);
		}	
		catch(Exception e)
		{
			fOK = false;
		}
		
		return result;
	}
	
	/**
	 * "19:06:56" gives 68400 + 360 + 56 = 68816. Fields beyond the third are ignored, and values
	 * are not range-checked, so "25:00:00" gives 90000.
	 */
	public static Integer parseHms(String a_theTime)
	{
		Integer result = 0;
		String [] value = StringUtils.split(a_theTime,":",-1);
		Integer hours = Integer.parseInt(value[0]);
		Integer minutes = Integer.parseInt(value[1]);
		Integer seconds = Integer.parseInt(value[2]);
		
		// The seconds represented by the above numbers is calculated and returned.
		result = (hours * 3600) + (minutes * 60) + seconds;
		
		return result;
	}
	
	public static int currentCentury()
	{
		GregorianCalendar calendar = new GregorianCalendar();
		
		// Returns a number that represents the current century as
		// an integer.
		return calendar.get(Calendar.YEAR) / 100;		
	}
	
	//Returns the passed-in calendar in the deault format: yyyy-mm-dd hh:mm:ss
	public static String formatCalendar(Calendar a_calendar)
	{
		// Calendar MONTH is 0-based, hence the +1. No field is zero-padded, so the output looks
		// like "2008-7-2 9:5:3".
		StringBuilder buffer = new StringBuilder();
		buffer.append(a_calendar.get(Calendar.YEAR)+"-");
		buffer.append(a_calendar.get(Calendar.MONTH)+1+"-");
		buffer.append(a_calendar.get(Calendar.DAY_OF_MONTH)+" ");
		buffer.append(a_calendar.get(Calendar.HOUR_OF_DAY)+":");
		buffer.append(a_calendar.get(Calendar.MINUTE)+":");
		buffer.append(a_calendar.get(Calendar.SECOND));
	
		return buffer.toString();
	}	
	
}
