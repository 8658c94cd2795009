package com.dalvotra.app.domain

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Pure logic behind the driver's truck map. */
object TruckMap {

    /** The persisted value, or null for an unknown string. */
    fun parse(saved: String?): Source? = Source.entries.firstOrNull { it.name == saved }

    /** The saved source, or a default picked by direction. */
    fun source(saved: Source?, direction: StaffHome.Direction): Source = saved
        ?: if (direction == StaffHome.Direction.DOMESTIC) Source.CHINA else Source.STANDARD

    /** One line in the phone sheet; [here] rows go first. */
    data class Phone(val country: String?, val phone: String, val here: Boolean)

    /**
     * Non-blank phones, trimmed, those of the country the truck stands in first.
     * A null [truckCountry] marks nothing "here".
     */
    fun phones(raw: List<Pair<String?, String?>>, truckCountry: String?): List<Phone> = raw
        .mapNotNull { (country, phone) -> phone?.trim()?.takeIf { it.isNotEmpty() }?.let {
            // Countries must match exactly; a null country never counts as here.
            Phone(country, it, truckCountry != null && country == truckCountry)
        } }
        .sortedByDescending { it.here }   // stable → otherwise keeps the given order

    /** By country code when known, otherwise by a rough bounding box. */
    fun inChina(country: String?, lat: Double, lon: Double): Boolean =
        if (country != null) country == "CN" else lon in 73.95..135.1 && lat in 18.0..53.6

    /** WGS-84 → GCJ-02, the offset coordinates Chinese map tiles are drawn in. */
    fun gcj(lat: Double, lon: Double): Pair<Double, Double> {
        // Used below as the ellipsoid's semi-major axis and squared eccentricity.
        val a = 6378245.0
        val ee = 0.006693421622965943
        // Both raw offsets are computed relative to a fixed origin at 35°N, 105°E.
        val x = lon - 105.0
        val y = lat - 35.0
        // The raw values are turned into degrees below by dividing by the meridian and parallel
        // radii at this latitude.
        val dLatRaw = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) +
            (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
            (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
            (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        val dLonRaw = x + 300.0 + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) +
            (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
            (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
            (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        val radLat = lat / 180.0 * PI
        // This is 1 − ee·sin²(lat); at the equator it is 1, so both radii start from a.
        val magic = 1 - sin(radLat) * ee * sin(radLat)
        val sqrtMagic = sqrt(magic)
        val dLat = dLatRaw * 180.0 / ((1 - ee) * a / (magic * sqrtMagic) * PI)
        val dLon = dLonRaw * 180.0 / (a / sqrtMagic * cos(radLat) * PI)
        return (lat + dLat) to (lon + dLon)
    }

    /** Where to draw a fix: shifted to GCJ-02 only on China tiles inside China. */
    fun shown(source: Source, country: String?, lat: Double, lon: Double): Pair<Double, Double> =
        if (source == Source.CHINA && inChina(country, lat, lon)) gcj(lat, lon) else lat to lon

    /**
     * Each source has its own satellite key; CHINA never falls back to the standard keys.
     */
    fun tiles(source: Source, satellite: Boolean): String =
        if (source == Source.CHINA) {
            if (satellite) "cn_sat" else "cn"
        } else {
            if (satellite) "sat" else "osm"
        }

    /** Whether [host] is one of the tile servers the map loads from. */
    fun tileHost(host: String?): Boolean =
        host != null && (host == "tile.openstreetmap.org" || host == "server.arcgisonline.com" ||
            Regex("web(rd|st)0[1-4]\\.is\\.autonavi\\.com").matches(host))

    /** Which tile stack the map draws. */
    enum class Source {
        STANDARD,   // OpenStreetMap tiles
        CHINA;      // AMap tiles
    }
}
