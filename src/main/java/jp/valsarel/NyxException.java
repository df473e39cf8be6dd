package jp.valsarel;

import java.io.PrintStream;

import jp.valsarel.common.log.LoggerUtil;

import org.apache.commons.logging.Log;

/**
 * Checked exception whose stack-trace printing goes to the shared logger.
 */
public class NyxException extends Exception {
	private static final long serialVersionUID = 5408313282663783588L;
	/**
	 * Public so other classes, such as BaseDao, log SQL through it.
	 */
	public static final Log logger;
	static {
		LoggerUtil util = new LoggerUtil(NyxException.class);
		logger = util.getLogger();
	}

	/**
	 * コンストラクター
	 */
	protected NyxException() {
	}

	/**
	 * コンストラクター
	 */
	public NyxException(final String message) {
		super(message);
	}

	/**
	 * コンストラクター
	 */
	public NyxException(final String message, final Throwable cause) {
		super(message);
		try {
			// The cause is not yet set after super(message), so this call is not expected to
			// throw; the catch keeps construction from ever failing here.
			super.initCause(cause);
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * コンストラクター
	 */
	public NyxException(final Throwable cause) {
		// A null cause throws NullPointerException here.
		super(cause.getMessage());
		try {
			super.initCause(cause);
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * 
	 * @see java.lang.Throwable#printStackTrace()
	 */
	public void printStackTrace() {
		// Sends the trace to the logger rather than standard error.
		logger.error(this.getMessage(), this);
	}

	/**
	 * Prints this throwable and its backtrace to the specified print stream.
	 * 
	 * @param s
	 *            PrintStream to use for output
	 */
	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		logger.error(this.getMessage(), this);
	}
}
