package com.dalvotra.app.data.api

/**
 * A driver's phone as sent to the server: the same {country, phone} pair the staff side reads.
 */
typealias PhoneDto = StaffPhoneDto
