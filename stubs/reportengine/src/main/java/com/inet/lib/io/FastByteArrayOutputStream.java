// Stand-in for the report engine API: an in-memory output stream.
package com.inet.lib.io;

import java.io.ByteArrayOutputStream;

/**
 * Collects written bytes in memory; {@link #toByteArray()} gives a copy of them.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {
}
