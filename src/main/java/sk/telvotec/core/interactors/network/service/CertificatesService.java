/*
 * Declares the network call that checks a certificate: given VerifyCertificateParams, it suspends
 * as a Kotlin coroutine and completes with a Result holding a VerifyCertificateResponse.
 */
package sk.telvotec.core.interactors.network.service;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.interactors.params.VerifyCertificateParams;
import sk.telvotec.core.data.network.response.VerifyCertificateResponse;

public interface CertificatesService {

	@NotNull
	Object verifyCertificate(@NotNull VerifyCertificateParams verifyCertificateParams,
			@NotNull Continuation<? super Result<VerifyCertificateResponse>> continuation
	);
}
