/*
 * Declares the repository-level certificate check, with the same parameter and result types as
 * CertificatesService.verifyCertificate, completing as a suspending function with a Result.
 */
package sk.telvotec.core.interactors.repository;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.interactors.params.VerifyCertificateParams;
import sk.telvotec.core.data.network.response.VerifyCertificateResponse;

public interface CertificatesRepository {

	@NotNull
	Object verifyCertificate(@NotNull VerifyCertificateParams verifyCertificateParams,
									   @NotNull Continuation<? super Result<VerifyCertificateResponse>> continuation
	);
}
