/*
 * Renders the phone-and-password sign-in form into a column the caller supplies. Every piece of
 * form state (phone, password, loading, error, pendingRestore) is a MutableState owned by the
 * caller, so writes from here or from doLogin trigger recomposition. When noBusiness is true, the
 * password field is replaced by a note and a button that opens a web registration page carrying
 * the URL-encoded phone. Otherwise, the sign-in button validates input, sets loading, and launches
 * doLogin in the given scope with the same state holders and callbacks.
 */
package com.draletra.ui.onboarding

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.draletra.R
import com.draletra.data.auth.AuthStorage
import com.draletra.data.auth.ClientStorage
import com.draletra.ui.account.PHONE_RE
import com.draletra.ui.account.PwField
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Вміст екрану входу за телефоном і паролем для клієнта або спеціаліста.
 *  Без бізнес-профілю замість пароля пропонує реєстрацію у веб-версії. */
@Composable
internal fun PasswordLoginScreenContent(
    columnScope: ColumnScope,
    role: Role,
    noBusiness: Boolean,
    context: Context,
    scope: CoroutineScope,
    store: ClientStorage,
    isSpecialistAccount: Boolean,
    auth: AuthStorage,
    onClientLoggedIn: () -> Unit,
    onSpecialistLoggedIn: () -> Unit,
    onForgotPassword: () -> Unit,
    onBack: () -> Unit,
    phone: MutableState<String>,
    loading: MutableState<Boolean>,
    password: MutableState<String>,
    error: MutableState<String?>,
    pendingRestore: MutableState<Role?>,
) {
    // apply makes columnScope the receiver, so this content joins the caller's Column.
    columnScope.apply {
                // Іконка застосунку
                AsyncImage(
                    model = R.mipmap.ic_launcher,
                    contentDescription = null,
                    modifier = Modifier.size(84.dp).clip(DraletraRadius.xl),
                )
                Spacer(Modifier.height(14.dp))
                Text("Вхід", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = DraletraColors.textPrimary)
                Spacer(Modifier.height(4.dp))
                // Only Role.CLIENT gets the client label; any other role value shows the
                // specialist label.
                Text(
                    if (role == Role.CLIENT) "Я клієнт" else "Спеціаліст",
                    fontSize = 14.sp, color = DraletraColors.muted,
                )
                Spacer(Modifier.height(18.dp))

                // The field is disabled while loading, so the phone cannot change under an
                // in-flight login.
                PhoneField(phone.value, enabled = !loading.value, onPhoneChange = { phone.value = it })
                Spacer(Modifier.height(10.dp))

                // This branch has no password field or sign-in button, so doLogin cannot be
                // reached from this screen while noBusiness is true.
                if (noBusiness) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "У вас ще немає бізнес-профілю. Створити його можна у веб-версії.",
                        fontSize = 13.sp, color = DraletraColors.textSecondary,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Uri.encode keeps characters such as the leading plus of the phone intact as
                    // a query value.
                    Button(
                        onClick = {
                            context.startActivity(android.content.Intent(
                                android.content.Intent.ACTION_VIEW,
                                android.net.Uri.parse("https://portal.example/register?phone=${android.net.Uri.encode(phone.value)}"),
                            ))
                        },
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = DraletraRadius.xl,
                    ) { Text("Зареєструватись на порталі", fontWeight = FontWeight.SemiBold) }
                } else {
                    PwField(password.value, "Пароль", enabled = !loading.value) { password.value = it }
                    Spacer(Modifier.height(16.dp))
                    // The phone is checked before the password, so with both invalid only the
                    // phone message appears, and return@Button leaves just the click lambda. The
                    // button is disabled while loading, which blocks a second launch of doLogin.
                    Button(
                        onClick = {
                            if (!PHONE_RE.matches(phone.value)) { error.value = "Телефон у форматі +380XXXXXXXXX"; return@Button }
                            if (password.value.isBlank()) { error.value = "Введіть пароль"; return@Button }
                            error.value = null
                            loading.value = true
                            scope.launch {
                                // The MutableState holders are passed rather than their values, so
                                // anything doLogin writes to loading, error or pendingRestore
                                // shows on this screen.
                                doLogin(phone, password, role, store, isSpecialistAccount, auth, onClientLoggedIn, onSpecialistLoggedIn, loading, error, pendingRestore)
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = !loading.value,
                        shape = DraletraRadius.xl,
                    ) { LoadingButtonContent(loading, "Увійти") }
                    Spacer(Modifier.height(8.dp))
                    // Unlike the fields, this stays enabled during loading.
                    TextButton(onClick = onForgotPassword) { Text("Забули пароль?") }
                }

                // The message comes either from the validation above or from doLogin, and it shows
                // under whichever branch is active.
                error.value?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.error)
                }

                Spacer(Modifier.height(12.dp))
                // This also stays enabled while a login is in progress.
                TextButton(onClick = onBack) { Text("← Обрати іншу роль") }
    }
}
