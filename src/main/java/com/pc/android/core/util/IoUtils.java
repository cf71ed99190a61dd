package com.pc.android.core.util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

	/** Closes c if it is not null, ignoring any error. */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
