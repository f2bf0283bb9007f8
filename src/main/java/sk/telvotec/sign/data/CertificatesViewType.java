/*
 * Two-valued mode flag, VIEW or RETURN_RESULT, with no state or behavior of its own.
 */
package sk.telvotec.sign.data;

public enum CertificatesViewType {
    VIEW,
    RETURN_RESULT,
}
