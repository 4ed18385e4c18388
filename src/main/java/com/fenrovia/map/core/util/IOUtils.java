package com.fenrovia.map.core.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides general utility methods for I/O operations.
 */
public final class IOUtils {

	private static final Logger logger = Logger.getLogger(IOUtils.class.getName());

	/**
	 * Closes the given {@link Closeable} without throwing an exception.
	 * 
	 * @param closeable
	 *            the object to close (may be null).
	 */
	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// Only IOException is logged at FINE and swallowed; runtime exceptions from close()
			// still propagate.
			logger.log(Level.FINE, e.getMessage(), e);
		}
	}

	private IOUtils() {
		// Blocks instantiation, including through reflection.
		throw new IllegalStateException();
	}
}
