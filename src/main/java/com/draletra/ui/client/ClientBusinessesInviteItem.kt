/*
 * Renders a soft-green card inside a lazy list that invites the user to bring in a specialist who
 * is not listed yet. The card keeps no state of its own. Its only effect is to set the
 * caller-owned showInvite flag to true when the button is tapped. The caller decides what that
 * flag opens and is responsible for resetting it.
 */
package com.draletra.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius

/**
 * Declared as a LazyItemScope extension, so it can only be called from inside a lazy list item
 * block. The body never uses the receiver itself.
 */
@Composable
internal fun LazyItemScope.ClientBusinessesInviteItem(
    showInvite: MutableState<Boolean>
) {
    // fillMaxWidth stretches the card across the list width, and the 8dp top padding separates it
    // from the item above.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        shape = DraletraRadius.xl,
        colors = CardDefaults.cardColors(containerColor = DraletraColors.greenSoft)
    ) {
        Column(Modifier.padding(20.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // contentDescription is null because the icon only decorates the heading beside
                // it, so accessibility services skip it and read just the text.
                Icon(
                    Icons.Filled.Favorite,
                    contentDescription = null,
                    tint = DraletraColors.navIcon,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "Вашого спеціаліста ще тут немає?",
                    color = DraletraColors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(10.dp))
            // buildAnnotatedString lets one middle span be bold while the sentence around it keeps
            // the default weight. The color and font size set below apply to the whole string.
            Text(
                buildAnnotatedString {
                    append("Запросіть його на ")
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("schedule.example") }
                    append(" - щойно він зареєструється, його бізнес з'явиться у вашому списку, і ви зможете бронювати онлайн.")
                },
                color = DraletraColors.textPrimary,
                fontSize = 15.sp
            )
            Spacer(Modifier.height(14.dp))
            // The click only ever writes true and never writes false. If the holder of showInvite
            // does not set it back, a second tap has no visible effect because the value is
            // already true. Modifier.align works here because the button sits directly in the
            // Column scope.
            Button(
                onClick = { showInvite.value = true },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                shape = DraletraRadius.pill,
                colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.green)
            ) { Text("Запросити спеціаліста", fontWeight = FontWeight.Bold, fontSize = 14.sp) }
        }
    }
}
