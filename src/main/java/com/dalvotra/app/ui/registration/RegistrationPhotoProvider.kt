package com.dalvotra.app.ui.registration

import androidx.core.content.FileProvider
import com.dalvotra.app.R

/** Lends the system camera the registration photo files (see [photoFile]) to write into. */
class RegistrationPhotoProvider : FileProvider(R.xml.registration_photos)
