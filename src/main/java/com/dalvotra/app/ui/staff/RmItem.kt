package com.dalvotra.app.ui.staff

/**
 * One code waiting to be pulled. [fromScanner] marks a code that came from
 * the scanner.
 */
class RmItem(val code: String, val fromScanner: Boolean = false)
