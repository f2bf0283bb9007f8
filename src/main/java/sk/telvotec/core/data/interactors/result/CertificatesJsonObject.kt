/*
 * Wraps certificate entries for a card; cardType defaults to "eID" and QSCD to true.
 */
package sk.telvotec.core.data.interactors.result

data class CertificatesJsonObject(
        val cardType: String = "eID",
        val QSCD: Boolean = true,
        val certificates: List<CertificateJsonObject>
)
