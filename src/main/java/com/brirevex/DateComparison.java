package com.brirevex;

import java.text.SimpleDateFormat;

/**
 * Compares two moments, each given as a date and a time text with their SimpleDateFormat patterns.
 * An empty date and time stands for now; with empty patterns the value is read as epoch seconds
 * (as @STARTRUNTIME@ and @CurrentTime()@ give). The difference moment2 - moment1, counted in units
 * (sec, min, hour or day; sec when empty), is compared with diff by function (EQ, NE, GT, GE, LT,
 * LE or the operator itself). passed holds the outcome; a value that does not parse gives false.
 */
public class DateComparison {
	public Boolean passed=false;

	public DateComparison(String date1Pattern,String date2Pattern,String time1Pattern,String time2Pattern,
			String date1Value,String date2Value,String time1Value,String time2Value,
			String function,String diff,String units){
		try{
			long difference=toMillis(date2Pattern,time2Pattern,date2Value,time2Value)-toMillis(date1Pattern,time1Pattern,date1Value,time1Value);
			long unit=1000L;
			String u=units==null?"":units.trim().toLowerCase();
			if(u.startsWith("min"))unit=60*1000L;
			if(u.startsWith("hour"))unit=3600*1000L;
			if(u.startsWith("day"))unit=24*3600*1000L;
			int order=Long.compare(difference/unit,Long.parseLong(diff.trim()));
			String f=function==null?"":function.trim().toUpperCase();
			if(f.equals("EQ")||f.equals("="))passed=order==0;
			if(f.equals("NE")||f.equals("<>")||f.equals("!="))passed=order!=0;
			if(f.equals("GT")||f.equals(">"))passed=order>0;
			if(f.equals("GE")||f.equals(">="))passed=order>=0;
			if(f.equals("LT")||f.equals("<"))passed=order<0;
			if(f.equals("LE")||f.equals("<="))passed=order<=0;
		}catch(Exception e){
			passed=false;
		}
	}

	private static long toMillis(String datePattern,String timePattern,String dateValue,String timeValue)throws Exception{
		String value=(nonNull(dateValue)+" "+nonNull(timeValue)).trim();
		String pattern=(nonNull(dateValue).isEmpty()?"":nonNull(datePattern))+" "+(nonNull(timeValue).isEmpty()?"":nonNull(timePattern));
		if(value.isEmpty())
			return System.currentTimeMillis();
		if(pattern.trim().isEmpty())
			return Long.parseLong(value)*1000L;
		SimpleDateFormat format=new SimpleDateFormat(pattern.trim());
		format.setLenient(false);
		return format.parse(value).getTime();
	}

	private static String nonNull(String text){
		return text==null?"":text.trim();
	}
}
