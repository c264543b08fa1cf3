/*
 * Formats log records with the same layout as the printf-based formatter, but writes the record's
 * message text as is and ignores its parameters. The header holds the date, sequence number,
 * level, and source class and method. Continuation lines and stack frames for the whole cause
 * chain are prefixed with a separator sized to the header's first columns.
 */
package com.rj.common.logger;

import com.brirevex.PrintfFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class SimplePrintFormatter extends Formatter {
	
	private static final String SEPARATOR_LINE = "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++";
	
	/**
	 * Count of plus signs taken from SEPARATOR_LINE; it must stay within that string's length, or
	 * substring throws. The default 14 matches the width of yyyyMMddHHmmss.
	 */
	private int separatorLength;
	private String dateFormat;
	
	public SimplePrintFormatter() {
		configure("yyyyMMddHHmmss", 14);
	}

	public SimplePrintFormatter(String dateFormat, int separatorLength) {
		configure(dateFormat, separatorLength);
	}
	
	public void configure(String dateFormat, int separatorLength) {
		this.dateFormat = dateFormat;
		this.separatorLength = separatorLength;
	}
	
	/* (non-Javadoc)
	 * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
	 */
	@Override
	public String format(LogRecord record) {
		Calendar calendar;
		Long sequenceNumber;
		String formattedDate;
		
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(record.getMillis());
		// The same sequence number appears in the header and in every separator, so all lines of
		// one record carry it.
		sequenceNumber = new Long(record.getSequenceNumber());
		
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		formatter.setCalendar(calendar);
		formattedDate = formatter.format(calendar.getTime());
		
		String separator = new PrintfFormat("%s %5d %-7s").format(new Object[] {SEPARATOR_LINE.substring(0, separatorLength), sequenceNumber, ""});
		
		StringBuffer buffer = new StringBuffer();
        buffer.append(new PrintfFormat("%s %5d %-7s %s.%s ").format(new Object[] {formattedDate, sequenceNumber, record.getLevel(),record.getSourceClassName(),record.getSourceMethodName(),record.getSourceMethodName() }));

        // No parameter substitution happens here, so placeholders in the message appear literally.
        String msg = record.getMessage();
        String[] lines = msg.split("\n");
        
        for (int ix = 0; ix < lines.length; ix++) {
        	// Only lines after the first get the separator, so a one-line message is just the
        	// header plus text.
        	if (ix > 0) buffer.append(separator);
            buffer.append(lines[ix]).append(System.getProperty("line.separator"));
        }
        
        int cnt = 0;
        Throwable t = record.getThrown();
        // Each throwable is tagged with its depth, starting at 00, and its stack frames repeat
        // that tag before moving to getCause.
        while (t != null) {
        	buffer.append(new PrintfFormat("%s %02d %s %s\n").format(new Object[] {separator, new Integer(cnt), t.getClass().getName(), (t.getMessage() == null) ? "" :  t.getMessage()}));
	        StackTraceElement[] stack = t.getStackTrace();
	        for (int ix = 0; ix < stack.length; ix++) {
	        	buffer.append(new PrintfFormat("%s %02d %s\n").format(new Object[] {separator, new Integer(cnt), stack[ix].toString()}));
	        }
	        cnt++;
	        t = t.getCause();
        }

		return buffer.toString();
	}

}
