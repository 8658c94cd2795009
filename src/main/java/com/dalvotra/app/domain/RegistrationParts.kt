package com.dalvotra.app.domain

import com.dalvotra.app.data.db.DriverRegistrationEntity

// business rule: a foto is done when it is uploaded, and the whole thing is
//  complete only when all expected fotos are up **and** the profile itself is
//  sent. Stateless — re-derived from the DB row every time.
//
// edge cases:
//   * 'manual' source with no document foto is allowed
//     → requiredPhotos shrinks to just the selfie.
//   * a foto the driver TOOK but hasn't uploaded yet isn't counted as done.
data class RegistrationParts(val done: Int, val total: Int) {
    /**
     * Uses >= rather than ==, so a done count above total still reads as complete.
     */
    val complete get() = done >= total

    companion object {
        const val FRONT = "front"
        const val BACK = "back"
        const val SELFIE = "selfie"

        /**
         * Only these two kinds require a back photo. Any other docKind, including an unknown one,
         * needs front and selfie only.
         */
        fun hasBack(docKind: String) = docKind == "cn_id" || docKind == "license"

        // ВСЕГДА front + selfie.
        // Обратная сторона — ТОЛЬКО где она есть (cn_id, права); у остальных
        // документов её не требуем.
        fun requiredPhotos(docKind: String): List<String> =
            if (hasBack(docKind)) listOf(FRONT, BACK, SELFIE) else listOf(FRONT, SELFIE)

        // 'manual' без снимка документа.
        fun docPhotosSkipped(r: DriverRegistrationEntity): Boolean =
            r.filledFrom == "manual" && r.passportPhotoPath.isBlank()

        // 'manual' без снимка документа — обязательно только селфи.
        fun requiredPhotos(r: DriverRegistrationEntity): List<String> =
            if (docPhotosSkipped(r)) listOf(SELFIE) else requiredPhotos(r.docKind)

        fun path(r: DriverRegistrationEntity, kind: String): String = when (kind) {
            // Any kind other than FRONT or BACK falls through to the selfie path.
            FRONT -> r.passportPhotoPath; BACK -> r.docBackPhotoPath; else -> r.selfiePhotoPath
        }
        fun uploaded(r: DriverRegistrationEntity, kind: String): Boolean = when (kind) {
            FRONT -> r.passportUploaded; BACK -> r.docBackUploaded; else -> r.selfieUploaded
        }

        // Недостающие фото — строго по ПУТИ (то, что снято), а не по uploaded-флагу.
        fun missingPhotos(r: DriverRegistrationEntity): List<String> =
            requiredPhotos(r).filter { path(r, it).isBlank() }

        // Прогресс: профиль (serverId) плюс каждое загруженное обязательное фото.
        fun of(r: DriverRegistrationEntity): RegistrationParts {
            val required = requiredPhotos(r)
            // The +1 is the profile itself. For example, cn_id gives 3 photos + 1 = 4, and
            // 'manual' with no document photo gives 1 + 1 = 2.
            val total = required.size + 1
            // The profile counts as sent once the server has assigned an id.
            var done = if (r.serverId != null) 1 else 0
            for (kind in required) {
                if (uploaded(r, kind)) done++
            }
            return RegistrationParts(done, total)
        }
    }
}
