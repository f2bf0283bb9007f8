/*
 * Declares the smart-card operations run against an identity card: reading the card profile,
 * selecting card applications and files, building PACE keys and authenticating, setting the
 * security environment, reading certificates and key IDs, signing and decrypting, and checking,
 * changing or unblocking the BOK, KEP and PUK values. Every method is a Kotlin suspending function
 * as seen from Java. It takes a Continuation as its last argument and returns Object, which is
 * either the finished Result or the coroutine suspension marker. Most calls need the CardService
 * and PassportService that reach the card, plus a CardProfile, and getCardProfile is the method
 * here that produces one.
 */
package sk.telvotec.core.interactors.repository;

import java.util.List;

import kotlin.coroutines.Continuation;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.PassportService;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.interactors.params.CertificateIndex;
import sk.telvotec.core.data.interactors.params.OIDScheme;
import sk.telvotec.core.data.interactors.result.DGResult;
import sk.telvotec.core.secureString.SecureString;
import sk.telvotec.core.utils.profiles.CardProfile;

/**
 * Methods typed Result<ResponseAPDU> hand back the card's whole reply, status word and data,
 * instead of a decoded value.
 */
public interface CardRepository {

	/**
	 * Needs only the CardService, with no PassportService or profile. The wildcard lets an
	 * implementation complete with any CardProfile subtype.
	 */
	@NotNull
	Object getCardProfile(
			@NotNull CardService cardService,
			@NotNull Continuation<? super Result<? extends CardProfile>> continuation
	);
	/**
	 * Same shape as the select methods that follow: three card handles in, the card's ResponseAPDU
	 * out.
	 */
	@NotNull
	Object selectMasterFile(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);


	/**
	 * Under ISO 7816, a SELECT changes the card's current application, so the order of select
	 * calls on one card decides what later commands address.
	 */
	@NotNull
	Object selectEidApp(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Selects the application named Certificates, keeping the signature shared by every select
	 * method.
	 */
	@NotNull
	Object selectCertificatesApp(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Counterpart of selectEsApp and selectIasQesApp for the QES application.
	 */
	@NotNull
	Object selectQesApp(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);


	/**
	 * Selects the ES application; getESCertificate and getESKeyID use the same ES naming.
	 */
	@NotNull
	Object selectEsApp(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Selects the IasQes application, kept distinct from selectQesApp.
	 */
	@NotNull
	Object selectIasQesApp(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Selects the eID IS application; it is separate from selectEidApp.
	 */
	@NotNull
	Object selectEidISApp(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Targets an elementary file rather than an application, though its signature matches the
	 * application selects.
	 */
	@NotNull
	Object selectEfATRFile(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Unlike the select methods, it completes with a String rather than a raw ResponseAPDU, so
	 * decoding the card's reply is done inside the implementation.
	 */
	@NotNull
	Object getCardTypeInfoUrl(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<String>> continuation
	);

	/**
	 * Like getCardTypeInfoUrl, it yields text built from card data instead of the raw reply.
	 */
	@NotNull
	Object getTrustPoints(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<String>> continuation
	);

	/**
	 * Takes no CardService or CardProfile and works only through the PassportService. The data
	 * groups read are gathered into one DGResult.
	 */
	@NotNull
	Object readDataGroups(
			@NotNull PassportService passportService,
			@NotNull Continuation<? super Result<DGResult>> continuation
	);

	/**
	 * Returns the raw ResponseAPDU, so the caller parses the security data itself.
	 */
	@NotNull
	Object getEfCardSecurity(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Takes no card handles and only builds a key. Under ICAO 9303, the MRZ-based PACE key comes
	 * from these three fields, so a wrong one fails only later, during performPace.
	 */
	@NotNull
	Object createMRZKey(
			@NotNull String documentNumber,
			@NotNull String dateOfBirth,
			@NotNull String dateOfExpiry,
			@NotNull Continuation<? super Result<? extends PACEKeySpec>> continuation
	);

	/**
	 * The CAN, PIN and PUK builders differ only in which SecureString they take, and each yields a
	 * PACEKeySpec for performPace.
	 */
	@NotNull
	Object createCANKey(
			@NotNull SecureString can,
			@NotNull Continuation<? super Result<? extends PACEKeySpec>> continuation
	);

	/**
	 * Builds the key from the PIN, held as a SecureString rather than a plain String.
	 */
	@NotNull
	Object createPINKey(
			@NotNull SecureString pin,
			@NotNull Continuation<? super Result<? extends PACEKeySpec>> continuation
	);


	/**
	 * Builds the key from the PUK, in the same way as the CAN and PIN builders.
	 */
	@NotNull
	Object createPUKKey(
			@NotNull SecureString puk,
			@NotNull Continuation<? super Result<? extends PACEKeySpec>> continuation
	);

	/**
	 * Expects a finished PACEKeySpec rather than a raw secret, so one of createMRZKey,
	 * createCANKey, createPINKey or createPUKKey must run first. The returnIdPICC flag is handed
	 * to the implementation with the key.
	 */
	@NotNull
	Object performPace(
			@NotNull PassportService passportService,
			@NotNull PACEKeySpec key,
			boolean returnIdPICC,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//GENERAL AUTHENTICATE
	@NotNull
	Object generalAuthenticate(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//TERMINAL AUTHENTICATE
	@NotNull
	Object executeCVCChain(
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);


	/**
	 * Sets an ISO 7816-4 MANAGE SECURITY ENVIRONMENT authentication template. This form takes no
	 * keyID and leaves the key choice to the implementation.
	 */
	@NotNull
	Object mseSetAT(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);


	/**
	 * Overload of mseSetAT that names the key explicitly through keyID.
	 */
	@NotNull
	Object mseSetAT(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			int keyID,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Sets the confidentiality template of MANAGE SECURITY ENVIRONMENT for the key given by keyID.
	 */
	@NotNull
	Object mseSetCT(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			int keyID,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);


	/**
	 * Sets the digital signature template of MANAGE SECURITY ENVIRONMENT for the key given by
	 * keyID.
	 */
	@NotNull
	Object mseSetDST(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			int keyID,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Has the same parameter list as signDataCDS: certificateIndex and scheme pick the certificate
	 * and OID scheme, and the byte array goes in as hash. The card's reply comes back unparsed.
	 */
	@NotNull
	Object signDataIA(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull CertificateIndex certificateIndex,
			@NotNull OIDScheme scheme,
			@NotNull byte[] hash,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Like getQESCertificate and getENCCertificate, it returns the raw card reply holding the
	 * certificate.
	 */
	@NotNull
	Object getESCertificate(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * The QES member of the certificate getters, with the same three card handles.
	 */
	@NotNull
	Object getQESCertificate(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Returns the ENC certificate reply, the decryption-side counterpart of the ES and QES
	 * getters.
	 */
	@NotNull
	Object getENCCertificate(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//EF_ESCertificate
	@NotNull
	Object getESKeyID(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<Integer>> continuation
	);


	/**
	 * The key-ID getters complete with an Integer, which matches the int keyID type taken by the
	 * mseSetAT, mseSetCT and mseSetDST overloads.
	 */
	@NotNull
	Object getQESKeyID(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<Integer>> continuation
	);

	//EF_ENCCertificate
	@NotNull
	Object getENCKeyID(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<Integer>> continuation
	);

	/**
	 * Needs only the CardService. Command APDUs go in and replies come out as lists of Strings
	 * rather than APDU objects.
	 */
	@NotNull
	Object executeAPDUList(
			@NotNull CardService cardService,
			@NotNull List<String> apduList,
			@NotNull Continuation<? super Result<? extends List<String>>> continuation
	);

	//BOK
	@NotNull
	Object verifyBOK(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString pin,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//KEP
	@NotNull
	Object verifyKEP(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString pin,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//PUK
	@NotNull
	Object verifyPUK(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString puk,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//BOK STATUS
	@NotNull
	Object getBOKStatus(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//KEP STATUS
	@NotNull
	Object getKEPStatus(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//PUK STATUS
	@NotNull
	Object getPUKStatus(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Takes both the old and the new BOK. The Explicit variant below takes only the new value.
	 */
	@NotNull
	Object changeBOK(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString oldBOK,
			@NotNull SecureString newBOK,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);


	/**
	 * Takes only the new BOK, without the old one that changeBOK requires.
	 */
	@NotNull
	Object changeBOKExplicit(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString newBOK,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);


	/**
	 * Same shape as changeBOK.
	 */
	@NotNull
	Object changeKEP(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString oldKEP,
			@NotNull SecureString newKEP,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);


	/**
	 * The KEP counterpart of changeBOKExplicit, taking only the new value.
	 */
	@NotNull
	Object changeKEPExplicit(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString newKEP,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Only an Explicit form exists for the PUK, so this interface offers no PUK change that takes
	 * the old PUK.
	 */
	@NotNull
	Object changePUKExplicit(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString newPUK,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//MSE SET RESTORE SECURITY ENVIRONMENT
	@NotNull
	Object mseSetRestoreSign(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//SIGN Data ES/QES
	@NotNull
	Object signDataCDS(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull CertificateIndex certificateIndex,
			@NotNull OIDScheme scheme,
			@NotNull byte[] hash,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//SIGZEP
	@NotNull
	Object sigZepVerifyPin(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString pin,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//RESET SECURE MESSAGING
	@NotNull
	Object resetSecureMessaging(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//carry out chip authentication
	@NotNull
	Object performChipAuthentication(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull byte[] cardKeyPukX,
			@NotNull byte[] cardKeyPukY,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Shares the three-handle shape of the status calls and yields a raw ResponseAPDU.
	 */
	@NotNull
	Object test(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Reports through the card's raw reply, so the caller reads the activation state from its
	 * status word or data.
	 */
	@NotNull
	Object checkBOKActivated(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * The data bytes go to the card and the result is its raw reply, so the caller takes the
	 * decrypted bytes from it.
	 */
	@NotNull
	Object decryptData(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull byte[] data,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Takes the PUK as a SecureString to unblock the BOK.
	 */
	@NotNull
	Object unblockBOK(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString puk,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Takes no secret, only the three card handles.
	 */
	@NotNull
	Object revokeBOKAccessRight(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);
	/**
	 * Unlike unblockBOK, it takes no PUK or other secret.
	 */
	@NotNull
	Object unblockKEP(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Under ISO 7816-4, an MSE RESTORE brings back a stored security environment. This method is
	 * the decryption counterpart of mseSetRestoreSign.
	 */
	@NotNull
	Object mseSetRestoreDecrypt(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);
}
