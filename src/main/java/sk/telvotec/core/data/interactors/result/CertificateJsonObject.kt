package sk.telvotec.core.data.interactors.result

/**
 * One certificate entry: its slot, index, data as text, qualified flag and supported schemes.
 */
data class CertificateJsonObject(
        val slot: String,
        val certIndex: Int,
        val certData: String,
        val isQualified: Boolean,
        val supportedSchemes: List<String>
)
