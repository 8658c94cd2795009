package com.dalvotra.app.ui.registration

import androidx.core.content.FileProvider

/**
 * Lends the system camera the registration photo files (see [photoFile]) to write into. A class
 * of its own, beside the updates' FileProvider: a manifest names each provider class once.
 */
class RegistrationPhotoProvider : FileProvider()
