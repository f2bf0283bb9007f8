package sk.telvotec.eidhandlerpublic

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher

import sk.telvotec.auth.EIDAuth
import sk.telvotec.auth.data.params.AuthenticationParameters
import sk.telvotec.auth.data.result.AuthenticationFlow
import sk.telvotec.auth.data.result.AuthenticationResultAction
import sk.telvotec.auth.ui.EIDAuthenticationActivity
import sk.telvotec.base.utils.managers.preferences.Preferences
import sk.telvotec.base.utils.managers.preferences.PreferencesImpl
import sk.telvotec.core.data.interactors.params.CertificateIndex
import sk.telvotec.core.data.interactors.params.CertificateType
import sk.telvotec.core.data.interactors.params.Environment
import sk.telvotec.eidhandlerpublic.utils.ActionResult
import sk.telvotec.eidhandlerpublic.utils.ActionType
import sk.telvotec.eidhandlerpublic.utils.EIDHandlerIntentParser
import sk.telvotec.pinmanagement.EIDPinManagement
import sk.telvotec.pinmanagement.ui.EIDPinManagementActivity
import sk.telvotec.sign.EIDSign
import sk.telvotec.sign.data.CertificatesParameters
import sk.telvotec.sign.data.CertificatesViewType
import sk.telvotec.sign.data.DecryptParameters
import sk.telvotec.sign.data.SignParameters
import sk.telvotec.sign.ui.certificates.EIDCertificatesActivity
import sk.telvotec.sign.ui.decrypt.EIDDecryptActivity
import sk.telvotec.sign.ui.sign.EIDSignActivity
import sk.telvotec.sign.utils.CertificateVerificationHelper
import sk.telvotec.tutorial.EIDTutorial
import sk.telvotec.tutorial.ui.tutorial.EIDTutorialActivity

object EIDHandler {
    /**
     * Set only by initialize(). Every start, handle and getCertificates call goes through
     * setLanguage(), which reads this field, so any of them called before initialize() throws
     * UninitializedPropertyAccessException.
     */
    lateinit var preferences: Preferences

    /**
     *
     * @param certificateType Type of certificates to return; ALL when no type matches.
     * @param activity A ComponentActivity instance.
     * @param activityLauncher A [ActivityResultLauncher].
     * @param language (Optional) Locale to select.
     */
    fun getCertificates(
        certificateType: EIDCertificateType,
        activity: ComponentActivity,
        activityLauncher: ActivityResultLauncher<Intent>,
        language: String? = null
    ) {
        setLanguage(language)

        // The two enums are matched by their value field, not by name. An EIDCertificateType with
        // no matching value asks for ALL certificates.
        val certificateTypeEnum: CertificateType =
            CertificateType.values().firstOrNull { type ->
                type.value == certificateType.value
            } ?: CertificateType.ALL

        // RETURN_RESULT sends the chosen certificate back through activityLauncher, unlike
        // startCertificates, which opens the same screen in VIEW mode.
        showCertificatesScreen(
            CertificatesParameters(
                CertificatesViewType.RETURN_RESULT,
                certificateTypeEnum
            ),
            activity,
            activityLauncher
        )
    }

    /**
     *
     * @param deepLink The deep link to handle; when null, onError is invoked.
     * @param isDebug Indicates if app runs in debug mode.
     * @param activity A ComponentActivity instance.
     * @param activityLauncher A [ActivityResultLauncher].
     * @param language (Optional) Locale to select.
     */
    fun handleDeepLink(
        apiKeyId: String?,
        apiKeyValue: String?,
        deepLink: String?,
        isDebug: Boolean,
        activity: ComponentActivity,
        activityLauncher: ActivityResultLauncher<Intent>,
        language: String? = null,
        onError: ((Exception) -> Unit)? = null
    ) {
        // A null link is reported through onError and returns before setLanguage, so the stored
        // locale stays as it was. When onError is null, the call does nothing at all.
        if (deepLink == null) {
            onError?.invoke(IllegalStateException("Deeplink not specified"))
            return
        }

        setLanguage(language)

        // A null key is sent as an empty string, so AuthenticationParameters never receives null
        // for either key.
        val validApiKeyId: String = apiKeyId ?: ""
        val validApiKeyValue: String = apiKeyValue ?: ""

        // isDebug is passed to the parser unchanged. Failures from the parser reach onError only
        // when one was supplied.
        EIDHandlerIntentParser.getActionWithParameters(Uri.parse(deepLink), isDebug, {
            // The keys given by the caller overwrite whatever key values the parsed link put into
            // the authentication parameters. When the action carries no authentication parameters,
            // nothing is set and the action still goes to showScreen.
            it.authenticationParameters?.apply {
                this.apiKeyId = validApiKeyId
                this.apiKeyValue = validApiKeyValue
            }
            showScreen(it, activity, activityLauncher)
        }, { onError?.invoke(it) })
    }

    /**
     *
     * @param qrCodeData (Optional) The string scanned from a QR code.
     * @param activity A ComponentActivity instance.
     * @param activityLauncher A [ActivityResultLauncher].
     * @param language (Optional) Locale to select.
     */
    fun handleQRCode(
        apiKeyId: String?,
        apiKeyValue: String?,
        qrCodeData: String?,
        activity: ComponentActivity,
        activityLauncher: ActivityResultLauncher<Intent>,
        language: String? = null,
        onError: ((Exception) -> Unit)? = null
    ) {
        if (qrCodeData == null) {
            onError?.invoke(IllegalStateException("Deeplink not specified"))
            return
        }

        setLanguage(language)

        val validApiKeyId: String = apiKeyId ?: ""
        val validApiKeyValue: String = apiKeyValue ?: ""

        // QR data always goes through the same parser as deep links, with the debug flag fixed to
        // false.
        EIDHandlerIntentParser.getActionWithParameters(Uri.parse(qrCodeData), false, {
            it.authenticationParameters?.apply {
                this.apiKeyId = validApiKeyId
                this.apiKeyValue = validApiKeyValue
            }
            showScreen(it, activity, activityLauncher)
        }, { onError?.invoke(it) })
    }

    /**
     *
     * @param applicationContext Application context
     * @param eIDEnvironment Enum represents environment.
     */
    fun initialize(
        applicationContext: Context,
        eIDEnvironment: EIDEnvironment
    ) {
        // Preferences are assigned before the modules start, so setLanguage works as soon as this
        // returns.
        this.preferences = PreferencesImpl(applicationContext)
        // Environments are matched by value. An EIDEnvironment whose value matches no Environment
        // starts every module with PLAUT_DEV.
        val env: Environment = Environment.values().find { eIDEnvironment.value == it.value } ?: Environment.PLAUT_DEV
        EIDTutorial.start(applicationContext)
        EIDAuth.start(applicationContext, env)
        EIDSign.start(applicationContext, env)
        EIDPinManagement.start(applicationContext, env)
    }

    /**
     *
     * @param language Locale to select; null stores an empty locale.
     */
    fun setLanguage(language: String?) {
        // Null is stored as an empty string rather than leaving the preference untouched. A call
        // that omits language therefore replaces any locale chosen earlier.
        this.preferences.setSelectedLocale(language ?: "")
    }

    /**
     *
     * @param parameters A [AuthenticationParameters] instance.
     * @param activity A ComponentActivity instance.
     * @param launcher A [ActivityResultLauncher].
     */
    fun showAuthenticationScreen(
        parameters: AuthenticationParameters,
        activity: ComponentActivity,
        launcher: ActivityResultLauncher<Intent>
    ) {
        launcher.launch(EIDAuthenticationActivity.createIntent(activity, parameters))
    }

    /**
     *
     * @param parameters A [CertificatesParameters] instance.
     * @param activity A ComponentActivity instance.
     * @param launcher A [ActivityResultLauncher].
     */
    fun showCertificatesScreen(
        parameters: CertificatesParameters,
        activity: ComponentActivity,
        launcher: ActivityResultLauncher<Intent>
    ) {
        launcher.launch(EIDCertificatesActivity.createIntent(activity, parameters))
    }

    /**
     *
     * @param parameters A [DecryptParameters] instance.
     * @param activity A ComponentActivity instance.
     * @param launcher A [ActivityResultLauncher].
     */
    fun showDecryptScreen(
        parameters: DecryptParameters,
        activity: ComponentActivity,
        launcher: ActivityResultLauncher<Intent>
    ) {
        launcher.launch(EIDDecryptActivity.createIntent(activity, parameters))
    }

    /**
     *
     * @param activity A ComponentActivity instance.
     * @param launcher A [ActivityResultLauncher].
     */
    fun showPINManagementScreen(
        activity: ComponentActivity,
        launcher: ActivityResultLauncher<Intent>
    ) {
        launcher.launch(EIDPinManagementActivity.createIntent(activity))
    }

    /**
     *
     * @param action A [ActionResult] instance.
     */
    fun showScreen(
        action: ActionResult,
        activity: ComponentActivity,
        launcher: ActivityResultLauncher<Intent>
    ) {
        // Only AUTH actions open a screen. Every other action type returns here without launching
        // anything and without calling onError.
        when (action.actionType) {
            // Auth actions launch through the same path as startAuth, with the keys already
            // applied by the caller.
            ActionType.AUTH -> showAuthenticationScreen(action.authenticationParameters, activity, launcher)
            else -> {}
        }
    }

    /**
     *
     * @param signParameters A [SignParameters] instance.
     * @param activity A ComponentActivity instance.
     * @param launcher A [ActivityResultLauncher].
     */
    fun showSignScreen(
        signParameters: SignParameters,
        activity: ComponentActivity,
        launcher: ActivityResultLauncher<Intent>
    ) {
        launcher.launch(EIDSignActivity.createIntent(activity, signParameters))
    }

    /**
     *
     * @param activity A ComponentActivity instance.
     * @param launcher A [ActivityResultLauncher].
     */
    fun showTutorialScreen(
        activity: ComponentActivity,
        launcher: ActivityResultLauncher<Intent>
    ) {
        launcher.launch(EIDTutorialActivity.createIntent(activity))
    }

    /**
     *
     * @param clientId The client id.
     * @param apiKeyId The API key ID of api key.
     * @param apiKeyValue The API key value of api key.
     * @param redirectUri (Optional)
     * @param activity A ComponentActivity instance.
     * @param activityLauncher A [ActivityResultLauncher].
     * @param language (Optional) Locale to select.
     */
    fun startAuth(
        clientId: String,
        apiKeyId: String?,
        apiKeyValue: String?,
        activity: ComponentActivity,
        activityLauncher: ActivityResultLauncher<Intent>,
        language: String? = null,
        redirectUri: String? = null,
    ) {
        setLanguage(language)

        val validApiKeyId: String = apiKeyId ?: ""
        val validApiKeyValue: String = apiKeyValue ?: ""

        // This overload has no client secret and always uses the AUTH_CODE flow.
        showAuthenticationScreen(
            AuthenticationParameters(
                clientId = clientId,
                apiKeyId = validApiKeyId,
                apiKeyValue = validApiKeyValue,
                authenticationFlow = AuthenticationFlow.AUTH_CODE,
                resultAction = AuthenticationResultAction.RETURN_RESULT
            ),
            activity,
            activityLauncher
        )
    }

    /**
     *
     * @param clientId The client id.
     * @param clientSecret The client secret.
     * @param apiKeyId The API key ID of api key.
     * @param apiKeyValue The API key value of api key.
     * @param redirectUri (Optional)
     * @param activity A ComponentActivity instance.
     * @param activityLauncher A [ActivityResultLauncher].
     * @param language (Optional) Locale to select.
     */
    fun startAuth(
        clientId: String,
        clientSecret: String,
        apiKeyId: String?,
        apiKeyValue: String?,
        activity: ComponentActivity,
        activityLauncher: ActivityResultLauncher<Intent>,
        language: String? = null,
        redirectUri: String? = null,
    ) {
        setLanguage(language)

        val validApiKeyId: String = apiKeyId ?: ""
        val validApiKeyValue: String = apiKeyValue ?: ""

        // This overload sends the client secret and always uses the IMPLICIT flow.
        showAuthenticationScreen(
            AuthenticationParameters(
                clientId = clientId,
                clientSecret = clientSecret,
                apiKeyId = validApiKeyId,
                apiKeyValue = validApiKeyValue,
                authenticationFlow = AuthenticationFlow.IMPLICIT,
                resultAction = AuthenticationResultAction.RETURN_RESULT
            ),
            activity,
            activityLauncher
        )
    }

    /**
     *
     * @param clientId The client id.
     * @param clientSecret The client secret.
     * @param apiKeyId The API key ID of api key.
     * @param apiKeyValue The API key value of api key.
     * @param redirectUri (Optional)
     * @param authenticationFlow IMPLICIT | AUTH_CODE
     * @param activity A ComponentActivity instance.
     * @param activityLauncher A [ActivityResultLauncher].
     * @param language (Optional) Locale to select.
     */
    fun startAuth(
        clientId: String,
        clientSecret: String?,
        apiKeyId: String?,
        apiKeyValue: String?,
        activity: ComponentActivity,
        activityLauncher: ActivityResultLauncher<Intent>,
        authenticationFlow: EIDAuthenticationFlow,
        language: String? = null,
        redirectUri: String? = null,
    ) {
        setLanguage(language)

        // The enum constant's name is compared with the flow's value. A value of "IMPLICIT"
        // selects IMPLICIT, and any value matching no constant name falls back to AUTH_CODE.
        val authenticationFlowEnum: AuthenticationFlow =
            AuthenticationFlow.values().firstOrNull { it.name == authenticationFlow.value }
                ?: AuthenticationFlow.AUTH_CODE
        // Unlike the two fixed-flow overloads, a null secret is accepted here and sent as an empty
        // string.
        val validClientSecret: String = clientSecret ?: ""
        val validApiKeyId: String = apiKeyId ?: ""
        val validApiKeyValue: String = apiKeyValue ?: ""

        showAuthenticationScreen(
            AuthenticationParameters(
                clientId = clientId,
                clientSecret = validClientSecret,
                apiKeyId = validApiKeyId,
                apiKeyValue = validApiKeyValue,
                authenticationFlow = authenticationFlowEnum,
                resultAction = AuthenticationResultAction.RETURN_RESULT
            ),
            activity,
            activityLauncher
        )
    }

    /**
     *
     * @param activity A ComponentActivity instance.
     * @param activityLauncher A [ActivityResultLauncher].
     * @param language (Optional) Locale to select.
     */
    fun startCertificates(
        activity: ComponentActivity,
        activityLauncher: ActivityResultLauncher<Intent>,
        language: String? = null
    ) {
        setLanguage(language)

        // VIEW with ALL lists every certificate for display only, without returning a selection.
        showCertificatesScreen(
            CertificatesParameters(
                CertificatesViewType.VIEW,
                CertificateType.ALL
            ),
            activity,
            activityLauncher
        )
    }

    /**
     *
     * @param dataToDecrypt The string to be decrypted.
     * @param activity A ComponentActivity instance.
     * @param activityLauncher A [ActivityResultLauncher].
     * @param language (Optional) Locale to select.
     */
    fun startDecrypt(
        dataToDecrypt: String,
        activity: ComponentActivity,
        activityLauncher: ActivityResultLauncher<Intent>,
        language: String? = null
    ) {
        setLanguage(language)

        // Decryption always uses the ENC certificate index; the caller cannot choose another one.
        showDecryptScreen(
            DecryptParameters(
                CertificateIndex.ENC,
                dataToDecrypt
            ),
            activity,
            activityLauncher
        )
    }

    /**
     *
     * @param activity A ComponentActivity instance.
     * @param activityLauncher A [ActivityResultLauncher].
     * @param language (Optional) Locale to select.
     */
    fun startPINManagement(
        activity: ComponentActivity,
        activityLauncher: ActivityResultLauncher<Intent>,
        language: String? = null
    ) {
        setLanguage(language)
        // The language is stored before launch so the PIN screen opens with it.
        showPINManagementScreen(activity, activityLauncher)
    }

    /**
     *
     * @param signatureOption Option how to produce signature
     * @param signatureScheme Name of signature scheme to use
     * @param dataToSign Data to be signed
     * @param activity A ComponentActivity instance.
     * @param activityLauncher A [ActivityResultLauncher].
     * @param language (Optional) Locale to select.
     */
    fun startSign(
        signatureOption: Int,
        signatureScheme: String,
        dataToSign: String,
        activity: ComponentActivity,
        activityLauncher: ActivityResultLauncher<Intent>,
        language: String? = null
    ) {
        setLanguage(language)

        showSignScreen(
            SignParameters(
                signatureOption,
                signatureScheme,
                dataToSign
            ),
            activity,
            activityLauncher
        )
    }

    /**
     *
     * @param activity A ComponentActivity instance.
     * @param activityLauncher A [ActivityResultLauncher].
     * @param language (Optional) Locale to select.
     */
    fun startTutorial(
        activity: ComponentActivity,
        activityLauncher: ActivityResultLauncher<Intent>,
        language: String? = null
    ) {
        setLanguage(language)
        showTutorialScreen(activity, activityLauncher)
    }

    /**
     * This method does not call setLanguage or read preferences. Each call creates its own helper
     * instance.
     */
    fun verifyCertificate(
        certificateEncoded: String,
        onSuccess: ((String) -> Unit),
        onError: ((Exception) -> Unit)
    ) {
        // The helper is destroyed once either callback has been delivered
        CertificateVerificationHelper().apply {
            // destroy() runs only after the caller's callback returns, so a callback that throws
            // skips it.
            verifyCertificate(
                certificateEncoded = certificateEncoded,
                onSuccess = {
                    onSuccess.invoke(it)
                    destroy()
                },
                onError = {
                    onError.invoke(it)
                    destroy()
                }
            )
        }
    }
}
