/*
 * Static wrapper over android.util.Log that drops messages below one process-wide threshold. Each
 * level has a full method taking a tag, a format, an optional throwable and format arguments, and
 * the shorter overloads forward to it. That method checks isLoggable, formats only when arguments
 * are given, and swallows any exception so logging never throws into callers.
 */
package com.zaltatec.sdk.common.log;

import android.util.Log;

public class Xlog {
	private static final String TAG = "Xlog";

	public static final int VERBOSE = 2;

	public static final int DEBUG = 3;

	public static final int INFO = 4;

	public static final int WARN = 5;

	public static final int ERROR = 6;

	public static final int ASSERT = 7;

	/**
	 * Sits above every real level (the highest is ASSERT at 7), so setting it suppresses all
	 * output.
	 */
	public static final int QUIET = 100;

	/**
	 * 默认日志级别
	 */
	public static final int DEFAULT_LOG_LEVEL = INFO;

	/**
	 * Volatile so that a level set on one thread is seen by loggers on the others.
	 */
	private static volatile int sLogLevel = Xlog.DEFAULT_LOG_LEVEL;

	/**
	 * A message is written when its level is at or above the threshold: with WARN (5) set, INFO
	 * (4) is dropped and ERROR (6) is written.
	 */
	public static boolean isLoggable(int level) {
		return level >= sLogLevel;
	}

	public static void v(String tag, String format, Object... args) {
		v(tag, format, null, args);
	}

	/**
	 * The null format makes this call resolve to the four-parameter overload, since Throwable is
	 * more specific than Object. With no args, Log.v gets a null message plus the throwable.
	 */
	public static void v(String tag, Throwable throwable) {
		v(tag, null, throwable);
	}

	public static void v(String tag, String format, Throwable throwable,
			Object... args) {
		try {
			if (!isLoggable(VERBOSE)) {
				return;
			}
			// String.format runs only when arguments are passed. A message such as "50%" with no
			// args is therefore logged as is, instead of failing on the stray percent sign.
			if (throwable == null) {
				if (args.length == 0) {
					Log.v(tag, format);
				} else {
					Log.v(tag, String.format(format, args));
				}
			} else {
				if (args.length == 0) {
					Log.v(tag, format, throwable);
				} else {
					Log.v(tag, String.format(format, args), throwable);
				}
			}
		} catch (Exception e) {
			// Any failure, such as a format string that does not match its arguments, is printed
			// to stderr rather than thrown to the caller.
			e.printStackTrace();
		}
	}

	public static void d(String tag, Throwable throwable) {
		d(tag, null, throwable);
	}

	public static void d(String tag, String format, Object... args) {
		d(tag, format, null, args);
	}

	public static void d(String tag, String format, Throwable throwable,
			Object... args) {
		try {
			if (!isLoggable(DEBUG)) {
				return;
			}
			if (throwable == null) {
				if (args.length == 0) {
					Log.d(tag, format);
				} else {
					Log.d(tag, String.format(format, args));
				}
			} else {
				if (args.length == 0) {
					Log.d(tag, format, throwable);
				} else {
					Log.d(tag, String.format(format, args), throwable);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void i(String tag, Throwable throwable) {
		i(tag, null, throwable);
	}

	public static void i(String tag, String format, Object... args) {
		i(tag, format, null, args);
	}

	public static void i(String tag, String format, Throwable throwable,
			Object... args) {
		try {
			if (!isLoggable(INFO)) {
				return;
			}
			if (throwable == null) {
				if (args.length == 0) {
					Log.i(tag, format);
				} else {
					Log.i(tag, String.format(format, args));
				}
			} else {
				if (args.length == 0) {
					Log.i(tag, format, throwable);
				} else {
					Log.i(tag, String.format(format, args), throwable);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void w(String tag, String format, Object... args) {
		w(tag, format, null, args);
	}

	public static void w(String tag, String format, Throwable throwable,
			Object... args) {
		try {
			if (!isLoggable(WARN)) {
				return;
			}
			if (throwable == null) {
				if (args.length == 0) {
					Log.w(tag, format);
				} else {
					Log.w(tag, String.format(format, args));
				}
			} else {
				if (args.length == 0) {
					Log.w(tag, format, throwable);
				} else {
					Log.w(tag, String.format(format, args), throwable);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void w(String tag, Throwable throwable) {
		// Unlike e(tag, throwable), which passes a null message, this supplies a fixed message
		// text alongside the throwable.
		w(tag, "Xlog.warn", throwable);
	}

	public static void e(String tag, String format, Object... args) {
		e(tag, format, null, args);
	}

	public static void e(String tag, String format, Throwable throwable,
			Object... args) {
		try {
			if (!isLoggable(ERROR)) {
				return;
			}
			if (throwable == null) {
				if (args.length == 0) {
					Log.e(tag, format);
				} else {
					Log.e(tag, String.format(format, args));
				}
			} else {
				if (args.length == 0) {
					Log.e(tag, format, throwable);
				} else {
					Log.e(tag, String.format(format, args), throwable);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void wtf(String tag, String format, Object... args) {
		wtf(tag, format, null, args);
	}

	public static void wtf(String tag, Throwable throwable) {
		wtf(tag, "wtf", throwable);
	}

	public static void wtf(String tag, String format, Throwable throwable,
			Object... args) {
		try {
			if (!isLoggable(ASSERT)) {
				return;
			}
			if (throwable == null) {
				if (args.length == 0) {
					Log.wtf(tag, format);
				} else {
					Log.wtf(tag, String.format(format, args));
				}
			} else {
				if (args.length == 0) {
					Log.wtf(tag, format, throwable);
				} else {
					Log.wtf(tag, String.format(format, args), throwable);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void e(String tag, Throwable throwable) {
		e(tag, null, throwable);
	}

	/**
	 * There is no range check: any int is accepted, and values above ASSERT act like QUIET.
	 */
	public static void setDebugLevel(int level) {
		sLogLevel = level;
	}

	public static int getLogLevel() {
		return sLogLevel;
	}

	public static boolean isDebugLevel() {
		return isLoggable(DEBUG);
	}

	public static boolean isVerboseLevel() {
		return isLoggable(VERBOSE);
	}

}
