/*
 * Checks that TruckMap.shown, for the CHINA source and no country, moves a fix inside China and
 * returns one outside it unchanged.
 */
package com.dalvotra.app.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class TruckMapTest {
    @Test
    fun chinaTilesShiftAFixWithoutACountryOnlyInsideChina() {
        val harbin = 45.75 to 126.63
        val bangalore = 12.97 to 77.59

        assertNotEquals(harbin, TruckMap.shown(TruckMap.Source.CHINA, null, harbin.first, harbin.second))
        assertEquals(bangalore, TruckMap.shown(TruckMap.Source.CHINA, null, bangalore.first, bangalore.second))
    }
}
