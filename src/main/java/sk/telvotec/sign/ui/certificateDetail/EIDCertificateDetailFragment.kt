/*
 * Shows one certificate's fields and the outcome of checking it against the verification service.
 * newInstance stores the certificate. onViewReady fills the toolbar title, the field texts and the
 * scroll-shadow behaviour, and onViewModelReady starts verification. subscribeToData routes each
 * dataLoadState emission through handleCertificateVerificationResult to
 * showCertificateVerificationResult. That method swaps the progress indicator for an icon, a tint,
 * a title and an info dialog, all derived from the verification and expiration strings by UIUtils
 * and StringUtils.
 */
package sk.telvotec.sign.ui.certificateDetail

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import org.koin.androidx.viewmodel.ext.android.viewModel
import sk.telvotec.base.base.fragment.BaseFragment
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.utils.common.DialogUtils
import sk.telvotec.core.R
import sk.telvotec.core.data.interactors.params.Certificate
import sk.telvotec.core.data.network.response.VerifyCertificateResponse
import sk.telvotec.sign.databinding.FragmentEidCertificateDetailBinding
import sk.telvotec.sign.di.koinComponent.CertificatesKoinComponent
import sk.telvotec.sign.utils.StringUtils
import sk.telvotec.sign.utils.UIUtils

internal class EIDCertificateDetailFragment :
    BaseFragment<FragmentEidCertificateDetailBinding, EIDCertificateDetailHandler>(),
    CertificatesKoinComponent {

    private val viewModel: EIDCertificateDetailViewModel by viewModel()
    /**
     * Set by newInstance before the fragment is attached, and read by every method that shows
     * data.
     */
    private var certificate: Certificate by notNullParameter()

    companion object {
        fun newInstance(certificate: Certificate): EIDCertificateDetailFragment {
            return EIDCertificateDetailFragment().also {
                it.certificate = certificate
            }
        }
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentEidCertificateDetailBinding {
        return FragmentEidCertificateDetailBinding.inflate(
            inflater, container, false
        )
    }

    override fun onViewModelReady() {
        // Only starts the request; the outcome arrives later through dataLoadState, which
        // subscribeToData observes.
        viewModel.verifyCertificate(certificate)
    }

    override fun onViewReady() {
        // The title is skipped when the fragment has no context, so the toolbar keeps its layout
        // text.
        context?.let {
            binding.toolbar.txtToolbarTitle.text = StringUtils.getCertificateName(it, certificate.type)
        }
        binding.toolbar.btnMenuBack.apply {
            setOnClickListener {
                // Delegates to the host handler; in EIDCertificateDetailActivity this finishes
                // with RESULT_CANCELED.
                this@EIDCertificateDetailFragment.handler.navigateBack()
            }
        }
        setScrollListener()
        showData()
    }

    /*Set scroll listener*/
    private fun setScrollListener() {
        _binding?.let { bnd ->
            val scrollListener = ViewTreeObserver.OnScrollChangedListener {
                when {
                    // With scrollY 40 and visible content the shadow appears; a scrolled but
                    // non-visible layout leaves the shadow unchanged.
                    bnd.contentLayout.scrollY != 0 && bnd.contentLayout.visibility == View.VISIBLE -> {
                        setShadowVisible(true)
                    }
                    // At the top the shadow is hidden whatever the content's visibility is.
                    bnd.contentLayout.scrollY == 0 -> {
                        setShadowVisible(false)
                    }
                }
            }
            bnd.contentLayout.viewTreeObserver.removeOnScrollChangedListener(
                scrollListener
            )
            bnd.contentLayout.viewTreeObserver.addOnScrollChangedListener(
                scrollListener
            )
        }
    }

    private fun setShadowVisible(visible: Boolean) {
        _binding?.let { bnd ->
            val visibility = bnd.toolbarShadow.visibility
            when {
                visible -> {
                    // The view is only written when the state actually changes. A shadow that is
                    // INVISIBLE is never touched by either branch.
                    if (visibility == View.GONE) {
                        bnd.toolbarShadow.visibility = View.VISIBLE
                    }
                }
                else -> {
                    if (visibility == View.VISIBLE) {
                        bnd.toolbarShadow.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Show the result of the verification process once it is no longer loading
     */
    private fun handleCertificateVerificationResult(
        dataLoadState: DataLoadState<VerifyCertificateResponse>
    ) {
        when (dataLoadState) {
            is DataLoadState.Loading -> {}
            is DataLoadState.Success -> {
                showCertificateVerificationResult(
                    verification = dataLoadState.data.result.verification,
                    expiration = dataLoadState.data.result.expiration
                )
            }
            is DataLoadState.Error -> {
                // Errors reuse the same display path with the verification string "NETWORK_ERROR"
                // and an empty expiration, so the icon, colour and texts for this case come from
                // the UIUtils and StringUtils helpers.
                showCertificateVerificationResult(
                    verification = "NETWORK_ERROR",
                    expiration = ""
                )
            }
        }
    }

    /*Show certificate verification result including explanation info*/
    private fun showCertificateVerificationResult(verification: String, expiration: String) {
        // Called for both success and error, so the progress indicator is always replaced by the
        // status icon.
        binding.progressValidationStatus.visibility = View.GONE
        binding.imgValidationStatus.visibility = View.VISIBLE

        // Show or hide the validation info button
        binding.btnValidationInfo.visibility = UIUtils
            .showValidationStateInfo(
                verification = verification,
                expiration = expiration
            )

        binding.imgValidationStatus.apply {
            // Set icon
            setImageResource(
                UIUtils
                    .getValidationStateIcon(
                        verification = verification,
                        expiration = expiration
                    )
            )

            // Set icon tint
            this@EIDCertificateDetailFragment.context?.let {
                // The helper returns a colour resource, which is resolved into an actual colour
                // before it is applied as a single-state tint.
                ImageViewCompat.setImageTintList(
                    this, ColorStateList.valueOf(
                        ContextCompat.getColor(
                            it,
                            UIUtils.getValidationStateColor(
                                verification = verification,
                                expiration = expiration
                            )
                        )
                    )
                )

                // Set the validation titles
                val title = StringUtils.getValidationStateText(
                    context = it, verification = verification, expiration = expiration
                )

                val message = StringUtils.getValidationStateInfoText(
                    context = it,
                    verification = verification,
                    expiration = expiration
                )

                // Send the title into the UI
                binding.txtValidationStatus.text = title

                // On validation info button click, show info message
                binding.btnValidationInfo.apply {
                    // Each new result replaces the previous click listener, so the dialog shows
                    // the latest title and message.
                    setOnClickListener {
                        showInfoDialog(title, message)
                    }
                }
            }
        }
    }

    /*
    Show certificate data
     */
    private fun showData() {
        // Only the expiration date is formatted; the other fields are shown as the raw strings
        // from the certificate.
        binding.txtExpiration.text = StringUtils.getDateFormatted(certificate.expirationDate)
        binding.txtFullName.text = certificate.fullName
        binding.txtGivenName.text = certificate.givenName
        binding.txtSurname.text = certificate.surname
        binding.txtStreet.text = certificate.street
        binding.txtCity.text = certificate.city
        binding.txtCountry.text = certificate.country
        binding.txtSerialNumber.text = certificate.serialNumber
    }

    private fun showInfoDialog(title: String, message: String) {
        // The child fragment manager ties the dialog to this fragment's lifecycle.
        DialogUtils.showMessageDialog(
            titleString = title,
            messageString = message,
            buttonString = getString(R.string.general_Ok),
            fragmentManager = childFragmentManager
        )
    }

    override fun subscribeToData() {
        // Observing with the fragment as the lifecycle owner delivers every state change to
        // handleCertificateVerificationResult while the fragment is active.
        viewModel.dataLoadState.observe(
            this,
            ::handleCertificateVerificationResult
        )
    }
}
