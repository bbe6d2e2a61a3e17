package com.draletra.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraNavItem

/** The main scaffold's nav item: the theme's item with a sized icon. */
@Composable
fun RowScope.DraletraNavBarItem(
    selected: Boolean,
    onClick: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    icon: @Composable (Dp) -> Unit,
) = DraletraNavItem(selected, onClick, label, modifier, icon)

@Composable
fun IconPlan(size: Dp) = NavIcon(Icons.Filled.Balance, size)

@Composable
fun IconClients(size: Dp) = NavIcon(Icons.Filled.People, size)

@Composable
fun IconPlus(size: Dp) = NavIcon(Icons.Filled.Add, size)

@Composable
fun IconFinance(size: Dp) = NavIcon(Icons.Filled.AccountBalanceWallet, size)

@Composable
fun IconProfile(size: Dp) = NavIcon(Icons.Filled.AccountCircle, size)

// The label under the icon names the tab, so the icon itself has no description.
@Composable
private fun NavIcon(icon: ImageVector, size: Dp) =
    Icon(icon, contentDescription = null, modifier = Modifier.size(size), tint = DraletraColors.navIcon)
