package ru.braledex.admin

/**
 * Always two lowercase digits: 10 gives "0a", and -1 gives "ff".
 */
private fun byteToHex(it: Byte) = "%02x".format(it)

/** The SHA-256 of the text's UTF-8 bytes, as 64 lowercase hex digits. */
internal fun sha256(s: String): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { byteToHex(it) }
