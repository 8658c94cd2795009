/*
 * Feeds made-up passport MRZ text to MrzParser.parse and checks the fields it returns, including
 * two OCR slips it is expected to undo.
 */
package com.dalvotra.app.data.mrz

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MrzParserTest {
    // A made-up Uzbek passport; check digits computed per ICAO 9303 (weights 7, 3, 1).
    private val line1 = "P<UZBTESTOV<<ALISHER<BAKHODIR<<<<<<<<<<<<<<<"
    private val line2 = "AB12345671UZB9001158M3005202<<<<<<<<<<<<<<02"

    @Test
    fun readsTd3PassportLines() {
        // The leading page text is not an MRZ line, so the parser has to find the two passport
        // lines among the others.
        val result = MrzParser.parse(listOf("some page text", line1, line2))!!

        assertEquals(MrzParser.Format.TD3, result.format)
        assertEquals("TESTOV" to "ALISHER BAKHODIR", result.surname to result.givenNames)
        assertEquals("AB1234567", result.documentNumber.value)
        // Two-digit years come back as 1990 for the birth date and 2030 for the expiry date.
        assertEquals("1990-01-15" to "2030-05-20", result.birthDate.value to result.expiryDate.value)
        assertEquals("M", result.sex)
        assertTrue(result.allChecksOk)
    }

    @Test
    fun repairsOneOcrSlipInTheDocumentNumber() {
        // Index 1 of line two turns B into 8; the parser is expected to restore B, with every
        // check digit passing again.
        val misread = line2.replaceRange(1, 2, "8")

        val result = MrzParser.parse(listOf(line1, misread))!!

        assertEquals("AB1234567", result.documentNumber.value)
        assertTrue(result.allChecksOk)
    }

    @Test
    fun readsAZeroInTheNationalityAsTheLetterO() {
        val result = MrzParser.parse(listOf(line1, line2.replace("UZB", "P0L")))!!

        assertEquals("POL", result.nationality)
    }
}
