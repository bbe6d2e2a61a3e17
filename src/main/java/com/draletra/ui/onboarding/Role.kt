/*
 * Distinguishes the two roles, client or specialist, that the onboarding steps carry.
 */
package com.draletra.ui.onboarding

enum class Role { CLIENT, SPECIALIST }
