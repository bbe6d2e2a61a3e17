@file:JvmName("SpecialistPlanViewModelKt")

package com.draletra.ui.specialist.plan

import com.draletra.data.api.ApiException

/**
 * True only for ApiException with HTTP 401; every other exception gives false.
 */
internal fun Exception.isUnauthorized() = this is ApiException && httpCode == 401
