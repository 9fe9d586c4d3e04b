/* Stand-in for PassGuard's native library (not served): empty on purpose, built as libPassGuard.so
 * so that System.loadLibrary("PassGuard") finds a library to load. */
