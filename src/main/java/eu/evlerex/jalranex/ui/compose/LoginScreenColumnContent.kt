package eu.evlerex.jalranex.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CardKt
import androidx.compose.material3.DividerKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorKt
import androidx.compose.material3.TextFieldKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

import eu.evlerex.jalranex.MainViewModel
import eu.evlerex.jalranex.data.ShareeRoot
import eu.evlerex.jalranex.data.shareecopri

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

/**
 * This is the body lambda of the login column. It takes all of its screen state through the
 * constructor and reads it during each composition, so changes in those State objects recompose
 * it.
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
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        it: ColumnScope,
        composer: Composer,
        i: Int
    ) {
        // Bits 0 and 4 of i are Compose's change flags: bit 4 set with bit 0 clear means no
        // parameter changed, so when the composer allows skipping, the whole column is left as it
        // was and nothing below runs.
        if ((i and 17) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -754881639,
                i,
                -1,
                "eu.evlerex.jalranex.ui.compose.LoginScreen.<anonymous>.<anonymous>.<anonymous> (LoginScreen.kt:231)"
            )
        }
        // The column is padded 16 dp on every side, and its children are stacked from the top and
        // centred horizontally.
        val columnModifier =
            PaddingKt.padding_3ABfNKs(Modifier.Companion_2, Dp.constructor_impl(16f))
        val horizontalAlignment: Alignment.Horizontal = Alignment.Companion_2.getCenterHorizontally()
        val userId = this.userId
        val viewModel = this.viewModel
        val responseRootState = this.responseRootState
        val isLoadingState = this.isLoadingState
        val cookieState = this.cookieState
        val showRegistrationState = this.showRegistrationState
        val passwordVisibleState = this.passwordVisibleState
        val showPasswortResetState = this.showPasswortResetState
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -483455358,
            "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo"
        )
        // The value 48 tells columnMeasurePolicy that the alignment argument is static, so the
        // policy is not recomputed on recomposition.
        val columnMeasurePolicy: MeasurePolicy = ColumnKt.columnMeasurePolicy(
            Arrangement.INSTANCE.getTop(),
            horizontalAlignment,
            composer,
            48
        )
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -1323940314,
            "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh"
        )
        var compoundKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        var currentCompositionLocalMap: CompositionLocalMap = composer.getCurrentCompositionLocalMap()
        val materialize = ComposedModifierKt.materializeModifier(composer, columnModifier)
        val constructor = ComposeUiNode.Companion_2.getConstructor()
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -692256719,
            "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
        )
        // Creating or reusing a layout node requires a UI applier; any other applier stops
        // composition here instead of building a node it cannot attach.
        if (composer.getApplier() !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        // While inserting, a new layout node is created for the column; on recomposition the
        // existing node is reused and only its changed properties are set below.
        if (composer.getInserting()) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val nodeComposer = Updater.constructor_impl(composer)
        Updater.set_impl_2(
            nodeComposer,
            columnMeasurePolicy,
            ComposeUiNode.Companion_2.getSetMeasurePolicy()
        )
        Updater.set_impl_2(
            nodeComposer,
            currentCompositionLocalMap,
            ComposeUiNode.Companion_2.getSetResolvedCompositionLocals()
        )
        val setCompositeKeyHash = ComposeUiNode.Companion_2.getSetCompositeKeyHash()
        // The composite key hash is pushed to the node only when the node is new or the hash
        // differs from the one remembered last time, so unchanged recompositions skip the setter.
        if (nodeComposer.getInserting() || nodeComposer.rememberedValue() != compoundKeyHash) {
            nodeComposer.updateRememberedValue(compoundKeyHash)
            nodeComposer.apply(compoundKeyHash, setCompositeKeyHash)
        }
        Updater.set_impl_2(
            nodeComposer,
            materialize,
            ComposeUiNode.Companion_2.getSetModifier()
        )
        ComposerKt.sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
        val columnScopeInstance = ColumnScopeInstance.INSTANCE
        val headlineSmall: TextStyle =
            MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`).getHeadlineSmall()
        val fillMaxWidth = SizeKt.`fillMaxWidth$default`(Modifier.Companion_2, 0.0f, 1, null)
        val bold = FontWeight.Companion.getBold()
        TextKt.Text__4IGK_g(
            "Veloshare Account",
            fillMaxWidth,
            0L,
            0L,
            null,
            bold,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            headlineSmall,
            composer,
            196662,
            0,
            65500
        )
        // Each optional block sits in its own replace group so that showing or hiding it does not
        // shift the slot positions of the content after it.
        composer.startReplaceGroup(-633487469)
        // The userId line is shown only when it is neither null nor empty; an empty string is
        // treated the same as no user.
        if (userId != null && userId.length != 0) {
            val bodyLarge = MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`).getBodyLarge()
            val onSurfaceVariant = MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`)
                .getOnSurfaceVariant_0d7_KjU()
            TextKt.Text__4IGK_g(
                userId,
                SizeKt.`fillMaxWidth$default`(Modifier.Companion_2, 0.0f, 1, null),
                onSurfaceVariant,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                bodyLarge,
                composer,
                48,
                0,
                65528
            )
        }
        composer.endReplaceGroup()
        // The response root is read through the State, so this column recomposes when a new server
        // reply arrives; a null root or a null shareejson means no merchant card.
        val responseRoot = loginScreenResponseRoot(responseRootState)
        val shareejson: shareecopri? = responseRoot?.getShareejson()
        val merchantMessage: String? = shareejson?.getMerchant_message()
        composer.startReplaceGroup(-633472112)
        // A merchant message is shown only when it is non-null and has at least one non-whitespace
        // character; a blank message produces no card at all.
        if (merchantMessage != null) {
            composer.startReplaceGroup(-633470743)
            if (!merchantMessage.isBlank()) {
                val cardColors: CardColors = CardDefaults.INSTANCE.cardColors_ro_MJ88(
                    MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`)
                        .getSecondaryContainer_0d7_KjU(),
                    0L,
                    0L,
                    0L,
                    composer,
                    CardDefaults.`$stable` shl 12,
                    14
                )
                // The card fills the width with 8 dp above and below, and uses the secondary
                // container colour so the message stands apart from the form.
                CardKt.Card(
                    PaddingKt.`padding_VpY3zN4$default`(
                        SizeKt.`fillMaxWidth$default`(Modifier.Companion_2, 0.0f, 1, null),
                        0.0f,
                        Dp.constructor_impl(8f),
                        1,
                        null
                    ),
                    null,
                    cardColors,
                    null,
                    null,
                    ComposableLambdaKt.rememberComposableLambda(
                        2141333294,
                        true,
                        LoginScreenMerchantMessageCard(merchantMessage),
                        composer,
                        54
                    ),
                    composer,
                    196614,
                    26
                )
            }
            composer.endReplaceGroup()
        }
        composer.endReplaceGroup()
        DividerKt.HorizontalDivider_9IZ8Weo(
            PaddingKt.`padding_VpY3zN4$default`(
                Modifier.Companion_2,
                0.0f,
                Dp.constructor_impl(8f),
                1,
                null
            ),
            0.0f,
            0L,
            composer,
            6,
            6
        )
        SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion_2, Dp.constructor_impl(16f)), composer, 6)
        composer.startReplaceGroup(-633437136)
        // While loading, a 48 dp spinner and a 16 dp gap are inserted above the actions; every
        // input and button below is also disabled for as long as loading lasts.
        if (loginScreenIsLoading(isLoadingState)) {
            ProgressIndicatorKt.CircularProgressIndicator_LxG7B9w(
                SizeKt.size_3ABfNKs(Modifier.Companion_2, Dp.constructor_impl(48f)),
                0L,
                0.0f,
                0L,
                0,
                composer,
                6,
                30
            )
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion_2, Dp.constructor_impl(16f)), composer, 6)
        }
        composer.endReplaceGroup()
        // Logged in: account actions; otherwise the login form
        if (!loginScreenCookie(cookieState)
                .isNullOrEmpty() && userId != null && userId.length != 0
        ) {
            composer.startReplaceGroup(1838593251)
            val titleMedium = MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`).getTitleMedium()
            TextKt.Text__4IGK_g(
                "Dein [Cargo]Bike-Sharing",
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                TextAlign.box_impl(TextAlign.Companion.getCenter_e0LSkKk()),
                0L,
                0,
                false,
                0,
                0,
                null,
                titleMedium,
                composer,
                6,
                0,
                65022
            )
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion_2, Dp.constructor_impl(24f)), composer, 6)
            var showRegistrationState2 = showRegistrationState
            composer.startReplaceGroup(-633412188)
            var rememberedValue: Any? = composer.rememberedValue()
            // The registration callback captures only the MutableState, so it is created once on
            // first composition and reused; it has no changedInstance check because the state
            // object is the same every time this runs.
            if (rememberedValue == Composer.Companion_2.getEmpty()) {
                rememberedValue = { loginScreenSetShowRegistration(showRegistrationState2, true) }
                composer.updateRememberedValue(rememberedValue)
            }
            val onRegister = rememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            ButtonKt.Button(
                onRegister,
                SizeKt.`fillMaxWidth$default`(Modifier.Companion_2, 0.0f, 1, null),
                !loginScreenIsLoading(isLoadingState),
                null,
                null,
                null,
                null,
                null,
                null,
                ComposableSingletonsLoginScreenKt.INSTANCE.`getLambda_7$shared`(),
                composer,
                805306422,
                504
            )
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion_2, Dp.constructor_impl(16f)), composer, 6)
            composer.startReplaceGroup(-633398977)
            val viewModelChanged = composer.changedInstance(viewModel)
            var rememberedValue2: Any? = composer.rememberedValue()
            // The callback is rebuilt whenever a different viewModel instance arrives, so the
            // lambda never keeps calling logout on an old instance; otherwise the remembered
            // lambda is reused to avoid new allocations each recomposition.
            if (viewModelChanged || rememberedValue2 == Composer.Companion_2.getEmpty()) {
                val viewModel2 = viewModel
                rememberedValue2 = { viewModel2.logout() }
                composer.updateRememberedValue(rememberedValue2)
            }
            val onLogout = rememberedValue2 as Function0<Unit>
            composer.endReplaceGroup()
            // The logout button is passed false for enabled, so as written it is always disabled
            // and onLogout cannot fire from this button.
            ButtonKt.Button(
                onLogout,
                SizeKt.`fillMaxWidth$default`(Modifier.Companion_2, 0.0f, 1, null),
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                ComposableSingletonsLoginScreenKt.INSTANCE.`getLambda_8$shared`(),
                composer,
                805306416,
                508
            )
            composer.endReplaceGroup()
        } else {
            var showRegistrationState3 = showRegistrationState
            composer.startReplaceGroup(1839833933)
            // The root is read again here; if it is null no error line is drawn, but the login
            // form still appears.
            val responseRoot2 = loginScreenResponseRoot(responseRootState)
            composer.startReplaceGroup(-633387971)
            if (responseRoot2 != null) {
                val shareejson2: shareecopri = responseRoot2.getShareejson()
                val isOk = shareejson2.getResponse_state() == "OK"
                composer.startReplaceGroup(-633382235)
                // A server reply that is not "OK" shows its response_text in the error colour,
                // except when that text is exactly "default"; a null text shows nothing either. A
                // reply with state "OK" never shows text here.
                if (!isOk && shareejson2.getResponse_text() != "default") {
                    val response_text = shareejson2.getResponse_text()
                    if (response_text != null) {
                        val errorColor = MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`)
                            .getError_0d7_KjU()
                        val bodyLarge =
                            MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`).getBodyLarge()
                        val center = TextAlign.Companion.getCenter_e0LSkKk()
                        TextKt.Text__4IGK_g(
                            response_text,
                            PaddingKt.`padding_qDBjuR0$default`(
                                Modifier.Companion_2,
                                0.0f,
                                0.0f,
                                0.0f,
                                Dp.constructor_impl(16f),
                                7,
                                null
                            ),
                            errorColor,
                            0L,
                            null,
                            null,
                            null,
                            0L,
                            null,
                            TextAlign.box_impl(center),
                            0L,
                            0,
                            false,
                            0,
                            0,
                            null,
                            bodyLarge,
                            composer,
                            48,
                            0,
                            65016
                        )
                    }
                }
                composer.endReplaceGroup()
            }
            composer.endReplaceGroup()
            // The field shows the viewModel's current user_id and writes each edit back through
            // setUser_id, so the viewModel holds the text between recompositions.
            val user_id = viewModel.getUser_id()
            val userIdEnabled = !loginScreenIsLoading(isLoadingState)
            val userIdModifier = SizeKt.`fillMaxWidth$default`(Modifier.Companion_2, 0.0f, 1, null)
            val emailOptions = KeyboardOptions(
                0,
                null,
                KeyboardType.Companion.getEmail_PjHm6EE(),
                0,
                null,
                null,
                null,
                123,
                null
            )
            composer.startReplaceGroup(-633355805)
            // Like the other viewModel callbacks, this setter lambda is rebuilt only when the
            // viewModel instance changes.
            val viewModelChanged = composer.changedInstance(viewModel)
            var rememberedValue3: Any? = composer.rememberedValue()
            if (viewModelChanged || rememberedValue3 == Composer.Companion_2.getEmpty()) {
                val viewModel3 = viewModel
                rememberedValue3 =
                    { value: String -> viewModel3.setUser_id(value) }
                composer.updateRememberedValue(rememberedValue3)
            }
            val onUserIdChange = rememberedValue3 as Function1<String, Unit>
            composer.endReplaceGroup()
            val userIdLabel: Function2<Composer, Int, Unit> =
                ComposableSingletonsLoginScreenKt.INSTANCE.`getLambda_9$shared`()
            val userIdPlaceholder: Function2<Composer, Int, Unit> =
                ComposableSingletonsLoginScreenKt.INSTANCE.`getLambda_10$shared`()
            TextFieldKt.TextField(
                user_id,
                onUserIdChange,
                userIdModifier,
                userIdEnabled,
                false,
                null,
                userIdLabel,
                userIdPlaceholder,
                null,
                null,
                null,
                null,
                null,
                false,
                null,
                emailOptions,
                null,
                false,
                0,
                0,
                null,
                null,
                null,
                composer,
                14156160,
                196608,
                0,
                8355632
            )
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion_2, Dp.constructor_impl(16f)), composer, 6)
            val user_pw = viewModel.getUser_pw()
            val z = !loginScreenIsLoading(isLoadingState)
            val fillMaxWidth2 = SizeKt.`fillMaxWidth$default`(Modifier.Companion_2, 0.0f, 1, null)
            // The password is masked unless the visible flag is set; the toggle supplied as the
            // trailing icon flips that flag.
            val transformation: VisualTransformation =
                if (loginScreenPasswordVisible(passwordVisibleState)) {
                    VisualTransformation.Companion_2.getNone()
                } else {
                    PasswordVisualTransformation('\u0000', 1, null)
                }
            val passwordOptions = KeyboardOptions(
                0,
                null,
                KeyboardType.Companion.getPassword_PjHm6EE(),
                0,
                null,
                null,
                null,
                123,
                null
            )
            composer.startReplaceGroup(-633334909)
            val viewModelChanged2 = composer.changedInstance(viewModel)
            var rememberedValue4: Any? = composer.rememberedValue()
            if (viewModelChanged2 || rememberedValue4 == Composer.Companion_2.getEmpty()) {
                val viewModel4 = viewModel
                rememberedValue4 =
                    { value: String -> viewModel4.setUser_pw(value) }
                composer.updateRememberedValue(rememberedValue4)
            }
            val onPasswordChange = rememberedValue4 as Function1<String, Unit>
            composer.endReplaceGroup()
            TextFieldKt.TextField(
                user_pw,
                onPasswordChange,
                fillMaxWidth2,
                z,
                false,
                null,
                ComposableSingletonsLoginScreenKt.INSTANCE.`getLambda_11$shared`(),
                ComposableSingletonsLoginScreenKt.INSTANCE.`getLambda_12$shared`(),
                null,
                ComposableLambdaKt.rememberComposableLambda(
                    -968850793,
                    true,
                    LoginScreenPasswordToggle(passwordVisibleState),
                    composer,
                    54
                ),
                null,
                null,
                null,
                false,
                transformation,
                passwordOptions,
                null,
                false,
                0,
                0,
                null,
                null,
                null,
                composer,
                819462528,
                196608,
                0,
                8338736
            )
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion_2, Dp.constructor_impl(32f)), composer, 6)
            val viewModel5 = viewModel
            composer.startReplaceGroup(-633293756)
            val viewModelChanged3 = composer.changedInstance(viewModel5)
            var rememberedValue5: Any? = composer.rememberedValue()
            if (viewModelChanged3 || rememberedValue5 == Composer.Companion_2.getEmpty()) {
                val viewModel6 = viewModel5
                // handleLogin reads the credentials from the viewModel, so no field values are
                // passed in the callback.
                rememberedValue5 = { viewModel6.handleLogin() }
                composer.updateRememberedValue(rememberedValue5)
            }
            val onLogin = rememberedValue5 as Function0<Unit>
            composer.endReplaceGroup()
            // The login button is the only action given a fixed 56 dp height; it shares the
            // loading-based enabled rule with the fields.
            ButtonKt.Button(
                onLogin,
                SizeKt.height_3ABfNKs(
                    SizeKt.`fillMaxWidth$default`(Modifier.Companion_2, 0.0f, 1, null),
                    Dp.constructor_impl(56f)
                ),
                !loginScreenIsLoading(isLoadingState),
                null,
                null,
                null,
                null,
                null,
                null,
                ComposableSingletonsLoginScreenKt.INSTANCE.`getLambda_13$shared`(),
                composer,
                805306416,
                504
            )
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion_2, Dp.constructor_impl(16f)), composer, 6)
            composer.startReplaceGroup(-633277788)
            var rememberedValue6: Any? = composer.rememberedValue()
            if (rememberedValue6 == Composer.Companion_2.getEmpty()) {
                // Both the logged-in branch and this branch only set the registration flag to
                // true; nothing in this column sets it back to false.
                rememberedValue6 = { loginScreenSetShowRegistration(showRegistrationState3, true) }
                composer.updateRememberedValue(rememberedValue6)
            }
            val onShowRegistration = rememberedValue6 as Function0<Unit>
            composer.endReplaceGroup()
            ButtonKt.TextButton(
                onShowRegistration,
                null,
                !loginScreenIsLoading(isLoadingState),
                null,
                null,
                null,
                null,
                null,
                null,
                ComposableSingletonsLoginScreenKt.INSTANCE.`getLambda_14$shared`(),
                composer,
                805306374,
                506
            )
            composer.startReplaceGroup(-633262555)
            var rememberedValue7: Any? = composer.rememberedValue()
            // The reset callback captures only its MutableState, so it is created once and kept
            // for the life of this group.
            if (rememberedValue7 == Composer.Companion_2.getEmpty()) {
                var showPasswortResetState2 = showPasswortResetState
                rememberedValue7 =
                    { loginScreenSetShowPasswortReset(showPasswortResetState2, true) }
                composer.updateRememberedValue(rememberedValue7)
            }
            val onShowPasswortReset = rememberedValue7 as Function0<Unit>
            composer.endReplaceGroup()
            ButtonKt.TextButton(
                onShowPasswortReset,
                null,
                !loginScreenIsLoading(isLoadingState),
                null,
                null,
                null,
                null,
                null,
                null,
                ComposableSingletonsLoginScreenKt.INSTANCE.`getLambda_15$shared`(),
                composer,
                805306374,
                506
            )
            composer.endReplaceGroup()
        }
        SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion_2, Dp.constructor_impl(16f)), composer, 6)
        // These end markers close, innermost first, the source markers opened for the column body,
        // the node, the layout and the column; the node itself is closed between them and has to
        // stay in that order.
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
