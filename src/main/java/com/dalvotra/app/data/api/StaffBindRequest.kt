/*
 * Body that StaffApi.bind posts to admin/operator/bind, answered with a StaffBindDto.
 */
package com.dalvotra.app.data.api

/**
 * Only plate must be given; crew_size defaults to 1, and every flag defaults to false.
 */
data class StaffBindRequest(
    val tracker_id: Long? = null,
    val code: String? = null,
    val plate: String,
    val crew_size: Int = 1,
    val warehouse_id: Int? = null,
    val force: Boolean = false,
    val check_new: Boolean = false,
    val new_vehicle: Boolean = false,
)
