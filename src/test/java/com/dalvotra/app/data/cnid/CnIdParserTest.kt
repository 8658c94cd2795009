/*
 * Tests CnIdParser on a made-up ID number. parseIdNumber must return the number with the birth
 * date and sex the test expects, and must refuse a wrong check character. The find methods must
 * pick the number and name from front-side text and the expiry date from back-side text.
 */
package com.dalvotra.app.data.cnid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CnIdParserTest {
    @Test
    fun checksTheIdNumberCharacter() {
        // Made-up number; its check character 3 follows GB 11643 (weights 7, 9, 10, ... mod 11).
        assertEquals(
            CnIdParser.IdNumber("650102198803124513", "1988-03-12", "M"),
            CnIdParser.parseIdNumber("650102198803124513")
        )
        // These are the same digits with only the check character changed, and they must be
        // refused rather than parsed.
        assertNull(CnIdParser.parseIdNumber("650102198803124514"))
    }

    @Test
    fun findsNumberAndNameOnTheFrontAndExpiryOnTheBack() {
        val front = """
            姓名 王建国
            性别 男 民族 汉
            出生 1988 年 3 月 12 日
            住址 新疆乌鲁木齐市天山区
            公民身份号码 650102198803124513
        """.trimIndent()
        val back = """
            中华人民共和国
            居民身份证
            签发机关 乌鲁木齐市公安局天山分局
            有效期限 2016.08.01-2036.08.01
        """.trimIndent()

        assertEquals("650102198803124513", CnIdParser.findIdNumber(front)?.value)
        assertEquals("王建国", CnIdParser.findName(front))
        // findExpiry must return the second date of the validity range with dots turned into
        // dashes: 2036.08.01 becomes 2036-08-01.
        assertEquals("2036-08-01", CnIdParser.findExpiry(back))
    }
}
