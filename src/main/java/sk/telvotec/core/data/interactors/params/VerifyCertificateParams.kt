/*
 * Pairs a URL with a certificate body, without data-class equals or copy.
 */
package sk.telvotec.core.data.interactors.params

import sk.telvotec.core.data.network.request.VerifyCertificateBody

class VerifyCertificateParams(
    val url: String,
    val body: VerifyCertificateBody
)
