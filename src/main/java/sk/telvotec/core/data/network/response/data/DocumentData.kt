/*
 * Personal and document details that Gson parses from capitalized JSON keys. Every string field
 * starts empty and both AddressData fields start as fresh objects, so a missing key leaves a
 * default instead of null. Most Kotlin names differ from their keys only in case. The exceptions
 * are givenName and familyName, which read the plural keys "GivenNames" and "FamilyNames".
 */
package sk.telvotec.core.data.network.response.data

import com.google.gson.annotations.SerializedName

class DocumentData {
    @SerializedName("IssuingDate")
    var issuingDate: String = ""

    @SerializedName("DateOfExpiry")
    var dateOfExpiry: String = ""

    @SerializedName("IssuingOffice")
    var issuingOffice: String = ""

    @SerializedName("BIFO")
    var BIFO: String = ""

    @SerializedName("DocumentType")
    var documentType: String = ""

    @SerializedName("IdentificationNumber")
    var identificationNumber: String = ""

    @SerializedName("Sex")
    var sex: String = ""

    @SerializedName("ArtisticName")
    var artisticName: String = ""

    @SerializedName("DateOfBirth")
    var dateOfBirth: String = ""

    @SerializedName("DocumentNumber")
    var documentNumber: String = ""

    @SerializedName("AcademicTitle")
    var academicTitle: String = ""

    @SerializedName("PCO")
    var PCO: String = ""

    @SerializedName("IssuingState")
    var issuingState: String = ""

    @SerializedName("Nationality")
    var nationality: String = ""

    @SerializedName("GivenNames")
    var givenName: String = ""

    @SerializedName("FamilyNames")
    var familyName: String = ""

    /**
     * Because the initializer creates this object, its nested fields are still non-null when
     * "PlaceOfBirth" is absent.
     */
    @SerializedName("PlaceOfBirth")
    val placeOfBirth: AddressData = AddressData()

    @SerializedName("PlaceOfResidence")
    val placeOfResidence: AddressData = AddressData()
}
