/*
 * Sends a certificate's raw bytes to a verification use case and exposes the progress and outcome
 * as LiveData. A call to verifyCertificate posts Loading first, then encodes the bytes as Base64
 * and runs the use case in viewModelScope. It maps the use case's Success or Failure to
 * DataLoadState Success or Error.
 */
package sk.telvotec.sign.ui.certificateDetail

import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.base.utils.helpers.AppDispatchers
import sk.telvotec.core.data.interactors.params.Certificate
import sk.telvotec.core.data.network.request.VerifyCertificateBody
import sk.telvotec.core.data.network.response.VerifyCertificateResponse
import sk.telvotec.sign.interactors.usecase.VerifyCertificateUseCase

internal class EIDCertificateDetailViewModel(private val verifyCertificateUseCase: VerifyCertificateUseCase) :
    ViewModel() {
    /**
     * Only this class writes the state, always through postValue; observers get the read-only
     * dataLoadState.
     */
    private val _dataLoadState = MutableLiveData<DataLoadState<VerifyCertificateResponse>>()
    val dataLoadState: LiveData<DataLoadState<VerifyCertificateResponse>> = _dataLoadState

    fun verifyCertificate(certificate: Certificate) {
        // Loading is posted before the coroutine starts, so observers see it even before the
        // request begins.
        _dataLoadState.postValue(DataLoadState.Loading())
        viewModelScope.launch(AppDispatchers().MAIN) {
            val verifyCertificateBody =
                VerifyCertificateBody(Base64.encodeToString(certificate.certificateData, Base64.NO_WRAP))
            when (val result = verifyCertificateUseCase(verifyCertificateBody)) {
                is Success -> _dataLoadState.postValue(DataLoadState.Success(result.value))
                is Failure -> _dataLoadState.postValue(DataLoadState.Error(result.exception))
            }
        }
    }
}
