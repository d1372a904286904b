package app.util

/**
 * Bytes as lowercase hex for the logs; null gives "null".
 */
fun ByteArray?.toHex(): String = this?.joinToString("") { "%02x".format(it) } ?: "null"
