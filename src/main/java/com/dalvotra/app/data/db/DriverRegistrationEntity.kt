package com.dalvotra.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Single-row resume store for the driver self-registration flow.
 * One row per device (id = 1).
 */
@Entity(tableName = "driver_registration")
data class DriverRegistrationEntity(
    @PrimaryKey val id: Int = 1,

    val status: String = "draft",

    // --- registration language ---
    val language: String = "ru",
    // --- document kind ---
    val docKind: String = "passport",

    // --- profile fields (any may be empty mid-draft) ---
    val surname: String = "",
    val givenNames: String = "",
    val docNumber: String = "",
    val docCountry: String = "",
    val birthDate: String = "",
    val sex: String = "",
    val docExpiresOn: String = "",
    val personalNumber: String = "",
    val licenseCategories: String = "",
    val filledFrom: String = "manual",

    val editedByDriver: Boolean = false,

    // --- contacts ---
    val phoneCn: String = "",
    val phoneUz: String = "",
    val phoneKg: String = "",

    // --- photo upload with per-file done-flags ---
    val passportPhotoPath: String = "",
    val selfiePhotoPath: String = "",
    val passportUploaded: Boolean = false,
    val selfieUploaded: Boolean = false,

    // --- document back side, with its own done-flag ---
    val docBackPhotoPath: String = "",
    val docBackUploaded: Boolean = false,

    // --- server results ---
    /** Driver id from the server response; null until registered. */
    val serverId: Int? = null,
    val rejectionReason: String = "",
    val submitError: String = "",
    val submitErrorFatal: Boolean = false,

    // --- timeline ---
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val submittedAt: Long? = null,

    // --- resume position; "" = not known yet ---
    val step: String = "",
    /** "" = unknown; otherwise the missing photo codes. */
    val photoMissing: String = "",

    // --- last actionable error code; "" = none ---
    val errorCode: String = ""
)
