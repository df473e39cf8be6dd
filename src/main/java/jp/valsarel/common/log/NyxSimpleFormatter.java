/*
 * Renders java.util.logging records as text lines of the form "[LEVEL] date th=id: message". When
 * an exception is attached, the line is followed by the exception's class, message and frames,
 * then each cause in turn. The date pattern is one static SimpleDateFormat that all instances
 * share.
 */
package jp.valsarel.common.log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats log records as plain text lines with level, date and thread id.
 */
public class NyxSimpleFormatter extends Formatter {

    public static final DateFormat format = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");

    /**
     * Formats a single log record, followed by the stack trace if present.
     * @param recode
     * @return formatted record
     */
    @Override
    public String format(LogRecord recode) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(recode.getMillis());
        StringBuffer buf = new StringBuffer();

        String msg = recode.getMessage();
        Throwable throwable = recode.getThrown();

        buf.append("[");
        buf.append(recode.getLevel().toString());
        buf.append("] ");
        // The record's millisecond time goes through the Calendar only to obtain a Date; the
        // pattern gives year/month/day-hour:minute:second on a 24-hour clock.
        buf.append(format.format(cal.getTime()));
        buf.append(" th=");
        buf.append(recode.getThreadID());
        if(msg!=null) {
            buf.append(": ");
            buf.append(msg);
        }

        if(throwable != null) {
            outThrowable(buf, throwable);
        }

        buf.append("\n");

        return buf.toString();
    }

    /**
     * Public and static so other code can append a trace in the same layout. It writes a leading
     * newline so the trace starts below the message, then each frame as "\tat
     * Class.method(File:line)". It then recurses on getCause with a "Caused by: " prefix until the
     * cause is null; a null message or file name is written as "null".
     */
    public static void outThrowable(StringBuffer sb, Throwable th) {
        sb.append("\n");
        sb.append(th.getClass().getName());
        sb.append(": ");
        sb.append(th.getMessage());
        sb.append("\n");
        StackTraceElement[] elem = th.getStackTrace();

        for(int i=0;i<elem.length;i++) {
            sb.append("\tat ");
            sb.append(elem[i].getClassName());
            sb.append('.');
            sb.append(elem[i].getMethodName());
            sb.append('(');
            sb.append(elem[i].getFileName());
            sb.append(':');
            sb.append(elem[i].getLineNumber());
            sb.append(")\n");
        }

        Throwable cause = th.getCause();
        if(cause== null) {
            return;
        }
        sb.append("Caused by: ");
        outThrowable(sb, cause);
    }

}
