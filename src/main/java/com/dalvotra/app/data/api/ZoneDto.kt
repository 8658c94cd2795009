package com.dalvotra.app.data.api

/**
 * Describes a named zone by kind and shape; points, as lists of doubles, and radius_m both default
 * to null.
 */
data class ZoneDto(
    val id: Int,
    val name: String,
    val kind: String,
    val shape: String,
    val points: List<List<Double>>? = null,
    val radius_m: Int? = null
)
