package com.draletra.ui.onboarding

import androidx.compose.runtime.DisposableEffectResult

/**
 * Nothing is registered, so dispose has nothing to release.
 */
class PhoneFieldDisposableEffect : DisposableEffectResult { override fun dispose() {} }
