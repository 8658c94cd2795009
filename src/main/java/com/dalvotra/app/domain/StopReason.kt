package com.dalvotra.app.domain

/** Why a tracking session is ending. */
enum class StopReason { RIDE_FINISHED, ACCESS_REVOKED }
