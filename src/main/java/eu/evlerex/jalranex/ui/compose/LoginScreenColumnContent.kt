/*
 * Draws the account part of a login screen as a padded, centred Compose column: a title, the user
 * id if present, an optional merchant message card, a loading spinner, and then either account
 * actions or a login form. The constructor takes a view model and several state holders, and
 * invoke reads them each time it composes. The text fields write each edit straight into the view
 * model's user_id and user_pw. The buttons call handleLogin or logout, or set the registration and
 * password-reset flags in the passed MutableStates. Each button and text field gets the negated
 * loading check as its enabled flag.
 */
package eu.evlerex.jalranex.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import eu.evlerex.jalranex.MainViewModel
import eu.evlerex.jalranex.data.ShareeRoot
import eu.evlerex.jalranex.data.shareecopri

/**
 * Holds the inputs for one screen. The states are passed in rather than created here, so the
 * caller owns them and decides how long they live; this class only reads them or sets the three
 * MutableStates.
 */
internal class LoginScreenColumnContent(
    private val userId: String?,
    private val viewModel: MainViewModel,
    private val responseRootState: State<ShareeRoot?>,
    private val isLoadingState: State<Boolean>,
    private val cookieState: State<String?>,
    private val showRegistrationState: MutableState<Boolean>,
    private val passwordVisibleState: MutableState<Boolean>,
    private val showPasswortResetState: MutableState<Boolean>
) {
    /**
     * As an operator, an instance is called like a function from inside a ColumnScope.
     */
    @Composable
    operator fun invoke(
        it: ColumnScope,
    ) {
        val columnModifier =
            Modifier.padding(16.dp)
        val horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally
        // These local copies let the lambdas below capture the values themselves instead of the
        // enclosing instance.
        val userId = this.userId
        val viewModel = this.viewModel
        val responseRootState = this.responseRootState
        val isLoadingState = this.isLoadingState
        val cookieState = this.cookieState
        val showRegistrationState = this.showRegistrationState
        val passwordVisibleState = this.passwordVisibleState
        val showPasswortResetState = this.showPasswortResetState
        Column(
            columnModifier,
            Arrangement.Top,
            horizontalAlignment,
        ) {
            val headlineSmall: TextStyle =
                MaterialTheme.typography.headlineSmall
            val fillMaxWidth = Modifier.fillMaxWidth()
            val bold = FontWeight.Bold
            Text(
                "Veloshare Account",
                fillMaxWidth,
                fontWeight = bold,
                style = headlineSmall
            )
            // Each optional block sits in its own replace group so that showing or hiding it does not
            // shift the slot positions of the content after it.
            // The userId line is shown only when it is neither null nor empty; an empty string is
            // treated the same as no user.
            if (userId != null && userId.length != 0) {
                val bodyLarge = MaterialTheme.typography.bodyLarge
                val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
                Text(
                    userId,
                    Modifier.fillMaxWidth(),
                    onSurfaceVariant,
                    style = bodyLarge
                )
            }
            // The merchant card needs a response, its shareejson and a merchant_message that is
            // not blank. For example, a message of "  " shows no card, just as null does.
            val responseRoot = loginScreenResponseRoot(responseRootState)
            val shareejson: shareecopri? = responseRoot?.shareejson
            val merchantMessage: String? = shareejson?.merchant_message
            if (merchantMessage != null) {
                if (!merchantMessage.isBlank()) {
                    val cardColors: CardColors = CardDefaults.cardColors(
                        MaterialTheme.colorScheme.secondaryContainer
                    )
                    Card(
                        Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        colors = cardColors
                    ) {
                        // Card gives its content a ColumnScope as this, which is handed on to the
                        // merchant message composable.
                        LoginScreenMerchantMessageCard(merchantMessage)(this)
                    }
                }
            }
            HorizontalDivider(
                Modifier.padding(vertical = 8.dp)
            )
            // The divider and this spacer are always drawn, whether or not a message or user id
            // appears above them.
            Spacer(Modifier.height(16.dp))
            // The spacer inside this block adds its 16 dp gap only while the spinner is shown, so
            // there is no empty gap when not loading.
            if (loginScreenIsLoading(isLoadingState)) {
                CircularProgressIndicator(
                    Modifier.size(48.dp)
                )
                Spacer(Modifier.height(16.dp))
            }
            // Logged in: account actions; otherwise the login form
            if (!loginScreenCookie(cookieState)
                    .isNullOrEmpty() && userId != null && userId.length != 0
            ) {
                // This branch needs both a non-empty cookie and a non-empty userId. A cookie with
                // a null or empty userId still falls through to the login form.
                val titleMedium = MaterialTheme.typography.titleMedium
                Text(
                    "Dein [Cargo]Bike-Sharing",
                    textAlign = TextAlign.Center,
                    style = titleMedium
                )
                Spacer(Modifier.height(24.dp))
                // With no keys, remember keeps the lambda from the first composition, so it keeps
                // setting the showRegistrationState object captured at that time.
                val onRegister: () -> Unit = remember {
                    { loginScreenSetShowRegistration(showRegistrationState, true) }
                }
                // "Kundendaten" sets the same registration flag as the "Registrieren" button in
                // the login form.
                Button(
                    onRegister,
                    Modifier.fillMaxWidth(),
                    !loginScreenIsLoading(isLoadingState),
                ) {
                    Text("Kundendaten")
                }
                Spacer(Modifier.height(16.dp))
                // Keying on viewModel means a new view model instance gets a new lambda, and
                // logout is never called on an old one.
                val onLogout: () -> Unit = remember(viewModel) {
                    { viewModel.logout() }
                }
                // Like the other actions, the logout button is disabled only while loading.
                Button(
                    onLogout,
                    Modifier.fillMaxWidth(),
                    !loginScreenIsLoading(isLoadingState),
                ) {
                    Text("Abmelden")
                }
            } else {
                // The response is read again here for the error line. The merchant card above and
                // this text can both show from the same response.
                val responseRoot2 = loginScreenResponseRoot(responseRootState)
                if (responseRoot2 != null) {
                    val shareejson2: shareecopri = responseRoot2.shareejson
                    // The error text shows only when the state is not "OK", the text is not
                    // "default" and the text is not null. For example, state "FAIL" with text
                    // "Falsches Passwort" shows it in the error colour, while state "OK" or text
                    // "default" shows nothing.
                    val isOk = shareejson2.response_state == "OK"
                    if (!isOk && shareejson2.response_text != "default") {
                        val response_text = shareejson2.response_text
                        if (response_text != null) {
                            val errorColor = MaterialTheme.colorScheme.error
                            val bodyLarge =
                                MaterialTheme.typography.bodyLarge
                            val center = TextAlign.Center
                            Text(
                                response_text,
                                Modifier.padding(bottom = 16.dp),
                                errorColor,
                                textAlign = center,
                                style = bodyLarge
                            )
                        }
                    }
                }
                // The field shows the viewModel's current user_id and writes each edit back to
                // user_id, so the viewModel holds the text between recompositions.
                val user_id = viewModel.user_id
                // Each control reads loading again, so all of them are enabled or disabled by the
                // same state in one composition.
                val userIdEnabled = !loginScreenIsLoading(isLoadingState)
                val userIdModifier = Modifier.fillMaxWidth()
                val emailOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email
                )
                // Keyed on viewModel like the other view model callbacks, so edits always go to
                // the current instance.
                val onUserIdChange: (String) -> Unit = remember(viewModel) {
                    { value: String -> viewModel.user_id = value }
                }
                val userIdLabel: @Composable () -> Unit =
                    { Text("E-Mail") }
                val userIdPlaceholder: @Composable () -> Unit =
                    { Text("E-Mail-Adresse") }
                // The positional arguments are value, onValueChange, modifier, enabled, and false
                // for readOnly. The field stays editable whenever it is enabled.
                TextField(
                    user_id,
                    onUserIdChange,
                    userIdModifier,
                    userIdEnabled,
                    false,
                    label = userIdLabel,
                    placeholder = userIdPlaceholder,
                    keyboardOptions = emailOptions
                )
                Spacer(Modifier.height(16.dp))
                // The password is read from and written back to the view model in the same way as
                // the e-mail field above.
                val user_pw = viewModel.user_pw
                val passwordEnabled = !loginScreenIsLoading(isLoadingState)
                val passwordModifier = Modifier.fillMaxWidth()
                // When the visibility flag is true the password shows as plain text. Otherwise
                // each character is masked by PasswordVisualTransformation.
                val transformation: VisualTransformation =
                    if (loginScreenPasswordVisible(passwordVisibleState)) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    }
                val passwordOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password
                )
                val onPasswordChange: (String) -> Unit = remember(viewModel) {
                    { value: String -> viewModel.user_pw = value }
                }
                // The trailing toggle gets the same passwordVisibleState the transformation above
                // was chosen from, so changing it there changes the masking on the next
                // composition.
                TextField(
                    user_pw,
                    onPasswordChange,
                    passwordModifier,
                    passwordEnabled,
                    false,
                    label = { Text("Passwort") },
                    placeholder = { Text("Passwort") },
                    trailingIcon = { LoginScreenPasswordToggle(passwordVisibleState)() },
                    visualTransformation = transformation,
                    keyboardOptions = passwordOptions
                )
                Spacer(Modifier.height(32.dp))
                // The login action takes no arguments. The typed values reach the view model only
                // through the user_id and user_pw callbacks above.
                val onLogin: () -> Unit = remember(viewModel) {
                    { viewModel.handleLogin() }
                }
                Button(
                    onLogin,
                    Modifier.fillMaxWidth().height(56.dp),
                    !loginScreenIsLoading(isLoadingState),
                ) {
                    Text("Anmelden")
                }
                Spacer(Modifier.height(16.dp))
                // This is the same unkeyed pattern as the registration button in the logged-in
                // branch.
                val onShowRegistration: () -> Unit = remember {
                    { loginScreenSetShowRegistration(showRegistrationState, true) }
                }
                TextButton(
                    onShowRegistration,
                    Modifier,
                    !loginScreenIsLoading(isLoadingState),
                ) {
                    Text("Registrieren")
                }
                // This only sets the reset flag to true. Nothing here sets it back to false.
                val onShowPasswortReset: () -> Unit = remember {
                    { loginScreenSetShowPasswortReset(showPasswortResetState, true) }
                }
                TextButton(
                    onShowPasswortReset,
                    Modifier,
                    !loginScreenIsLoading(isLoadingState),
                ) {
                    Text("Passwort vergessen")
                }
            }
            // This bottom spacer closes both branches, so the column ends with the same 16 dp gap
            // either way.
            Spacer(Modifier.height(16.dp))
        }
    }
}
