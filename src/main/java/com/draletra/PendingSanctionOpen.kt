package com.draletra

import java.time.LocalDate

/**
 * Sanction day to open.
 */
data class PendingSanctionOpen(val date: LocalDate)
