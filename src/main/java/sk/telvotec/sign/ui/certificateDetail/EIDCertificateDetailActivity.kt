/*
 * Hosts the certificate detail screen in a localized context and reports cancellation on exit.
 * createIntent puts the Certificate into the intent, and createContentFragment hands the inherited
 * parameters to the fragment. Both the system back press and the fragment's back button end in
 * navigateBack.
 */
package sk.telvotec.sign.ui.certificateDetail

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.koin.core.component.inject
import sk.telvotec.base.base.activity.BaseActivity
import sk.telvotec.base.utils.common.AppUtils
import sk.telvotec.base.utils.helpers.putExtra
import sk.telvotec.base.utils.managers.preferences.Preferences
import sk.telvotec.core.data.interactors.params.Certificate
import sk.telvotec.sign.di.koinComponent.CertificatesKoinComponent

internal class EIDCertificateDetailActivity :
    BaseActivity<Certificate, EIDCertificateDetailFragment>(),
    EIDCertificateDetailHandler,
    CertificatesKoinComponent {

    /**
     * Injected lazily through Koin, so the first read happens in attachBaseContext, before the
     * activity is created.
     */
    private val preferences: Preferences by inject()

    /**
     * Override attachBaseContext function and set the locale with the configured preference language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            if (preferences.selectedLocale != null) {
                // The non-null assertion is needed because the property is read a second time
                // after the null check.
                AppUtils.setLocale(newBase, preferences.selectedLocale!!)
            } else {
                newBase
            }
        )
    }

    companion object {
        fun createIntent(context: Context, certificate: Certificate): Intent {
            return Intent(context, EIDCertificateDetailActivity::class.java).apply {
                putExtra(certificate)
            }
        }
    }

    override fun backPressed() {
        navigateBack()
    }

    override fun createContentFragment(): EIDCertificateDetailFragment {
        // The force unwrap requires parameters to be set before the fragment is built.
        return EIDCertificateDetailFragment.newInstance(parameters!!)
    }

    override fun navigateBack() {
        // Every exit from this screen returns RESULT_CANCELED, so the caller gets no data back.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
