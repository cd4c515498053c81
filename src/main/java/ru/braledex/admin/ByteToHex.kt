package ru.braledex.admin

/**
 * Always two lowercase digits: 10 gives "0a", and -1 gives "ff".
 */
private fun byteToHex(it: Byte) = "%02x".format(it)
