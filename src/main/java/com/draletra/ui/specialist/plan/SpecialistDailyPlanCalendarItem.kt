package com.draletra.ui.specialist.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import com.draletra.ui.theme.DraletraColors
import java.time.LocalDate
import java.time.YearMonth

// Month calendar row of the daily plan list.
internal class SpecialistDailyPlanCalendarItem(
  private val model: SpecialistPlanViewModel,
  private val state: State<SpecialistPlanUiState>,
) : @Composable LazyItemScope.() -> Unit {

  @Composable
  override operator fun invoke(item: LazyItemScope) {
    // Shadow comes before background, so the surface is painted over the shadow. clip = false lets
    // the shadow fall outside the row's bounds.
    Box(
      modifier = Modifier
        .shadow(6.dp, clip = false)
        .background(DraletraColors.surface),
      contentAlignment = Alignment.TopStart,
    ) {
      // Reading state.value inside composition makes this row recompose whenever the month, day
      // statuses or selection change.
      MonthCalendar(
        state.value.currentMonth,
        state.value.daysStatus,
        state.value.selectedDate,
        { date: LocalDate -> model.selectDate(date) },
        { month: YearMonth -> model.changeMonth(month) },
      )
    }
  }
}
