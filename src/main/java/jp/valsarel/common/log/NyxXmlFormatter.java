/*
 * Renders each log record as one XML element whose attributes hold the level, source class,
 * message, method, a 14-digit date and the thread id. With no exception the element is
 * self-closing; otherwise a throw child holds the exception text, its frames and its cause chain.
 */
package jp.valsarel.common.log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats log records as XML log elements (level, class, msg, method, date, thread).
 */
public class NyxXmlFormatter extends Formatter {

    public static final DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Formats a single log record, nesting the stack trace if present.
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

        buf.append("<log level=\"");
        buf.append(recode.getLevel().toString());
        buf.append("\" class=\"");
        buf.append(recode.getSourceClassName());
        // The msg attribute is left out entirely when the message is null, rather than written as
        // an empty value.
        if(msg!=null) {
            buf.append("\" msg=\"");
            buf.append(escape(msg));
        }
        buf.append("\" method=\"");
        buf.append(recode.getSourceMethodName());
        buf.append("\" date=\"");
        buf.append(format.format(cal.getTime()));
        buf.append("\" thread=\"");
        buf.append(recode.getThreadID());

        if(throwable == null) {
            buf.append("\"/>\n");
        } else {
            buf.append("\">\n\t<throw>");
            outThrowable(buf, throwable);
            buf.append("</throw>");
            buf.append("\n</log>\n");
        }

        return buf.toString();
    }

    /**
     * Uses the same layout as the plain-text formatter's trace but without the leading newline,
     * because the opening throw tag already comes before it; only the exception messages pass
     * through escape.
     */
    protected void outThrowable(StringBuffer sb, Throwable th) {

        sb.append(th.getClass().getName());
        sb.append(": ");
        sb.append(escape(th.getMessage()));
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

    private static String escape(String s) {
        if(s == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by the later steps are not escaped
        // again: a<"b"& becomes a&lt;&quot;b&quot;&amp;. A null input is returned as null, and
        // StringBuffer then appends it as "null".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}
