package com.draletra.ui.specialist.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import com.draletra.ui.theme.DraletraColors
import java.time.LocalDate
import java.time.YearMonth

// Month calendar row of the daily plan list.
@Composable
internal fun CalendarSection(
  viewModel: SpecialistPlanViewModel,
  uiState: SpecialistPlanUiState,
) {
    // Shadow comes before background, so the surface is painted over the shadow. clip = false lets
    // the shadow fall outside the row's bounds.
    Box(
      modifier = Modifier
        .shadow(6.dp, clip = false)
        .background(DraletraColors.surface),
      contentAlignment = Alignment.TopStart,
    ) {
      // Reading uiState inside composition makes this row recompose whenever the month, day
      // statuses or selection change.
      MonthCalendar(
        uiState.currentMonth,
        uiState.daysStatus,
        uiState.selectedDate,
        { date: LocalDate -> viewModel.selectDate(date) },
        { month: YearMonth -> viewModel.changeMonth(month) },
      )
    }
}
