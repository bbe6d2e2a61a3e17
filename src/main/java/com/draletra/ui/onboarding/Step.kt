/*
 * Models onboarding as a sealed set of steps, so when-expressions over Step can be exhaustive.
 */
package com.draletra.ui.onboarding

sealed class Step {
    object Entry : Step()
    /**
     * Omitting prefillPassword leaves it null.
     */
    data class Login(val phone: String, val role: Role, val isSpecialist: Boolean, val prefillPassword: String? = null) : Step()
    data class Register(val phone: String, val role: Role, val isReset: Boolean) : Step()
    data class Welcome(val role: Role, val isReset: Boolean = false) : Step()
}
