/*
 * Points a named logger's file output at a configured location and reports the directory it writes
 * to. Both paths work only with Log4J behind commons-logging. They find a file appender named
 * "NYX-KERNEL" by walking up the logger hierarchy.
 */
package jp.valsarel.common.log;

import java.io.File;

import jp.valsarel.NyxConfigure;
import jp.valsarel.NyxException;
import jp.valsarel.NyxLicense;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.FileAppender;

public class LoggerUtil {

    /**
     * Assigned once in the constructor and then only read, both through getLogger and in the
     * constructor's error handler.
     */
    protected Log logger = null;

    static {
        // Runs once, when the class is first initialized, before any constructor or static method
        // here can run.
        NyxLicense.validLicense();
    }

    public LoggerUtil(final Class<?> name) {
        logger = LogFactory.getLog(name);

        // With any other logging backend the logger is kept as is and no file is moved.
        if (!(logger instanceof Log4JLogger)) {
            return;
        }
        try {
            final FileAppender appender = getFileAppender((Log4JLogger) logger);
            if (appender == null) {
                throw new NyxException("If there is no FileAppender related to \"NYX-KERNEL\", this method cannot be used.");
            }
            final String fn = NyxConfigure.getProperty("servlet.container.logs", appender.getFile());
            // Backslashes become forward slashes, so C:\logs\a.log is set as C:/logs/a.log;
            // append, buffering and buffer size are kept, and a daily appender's roll-over
            // follows the moved file.
            appender.setFile(fn.replace('\\', '/'));
            // Log4J's setFile only records the new name; activateOptions closes the old file and
            // opens the new one, so without it logging would stay on the previous file.
            appender.activateOptions();
        } catch (final Exception e) {
            // Failures, including the missing-appender exception above, are logged on this same
            // logger and not rethrown, so construction always completes.
            this.logger.error("Logger Error, Name is \"" + ((Log4JLogger) this.logger).getLogger().getName() + "\".", e);
        }
    }

    public Log getLogger() {
        return this.logger;
    }

    public static File getLogDir(final Log logger) throws NyxException {
        if (!(logger instanceof Log4JLogger)) {
            throw new NyxException("If Log4J is not mounted, this method cannot be used.");
        }
        final FileAppender appender = getFileAppender((Log4JLogger) logger);
        if (appender == null) {
            throw new NyxException("If there is no FileAppender related to \"NYX-KERNEL\", this method cannot be used.");
        }

        // A bare file name such as "app.log" has no parent, so this returns null in that case.
        return new File(appender.getFile()).getParentFile();
    }

    /**
     * Checks the logger's own category first, then each ancestor up to the root. An appender with
     * that name that is not a FileAppender does not stop the search. Null means no ancestor had
     * one.
     */
    private static FileAppender getFileAppender(final Log4JLogger logger) {
        Category cat = logger.getLogger();
        FileAppender ret = null;
        while (cat != null) {
            final Appender appender = cat.getAppender("NYX-KERNEL");
            if (appender instanceof FileAppender) {
                ret = (FileAppender) appender;
                break;
            }
            cat = cat.getParent();
        }
        return ret;
    }

}
