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
 * Card operations as Kotlin suspending calls. Each returns either its Result or the coroutine
 * suspension marker, so Java callers must not cast the return value; await them from a coroutine
 * instead. Most calls take the open CardService, a PassportService over it and the CardProfile for
 * the card.
 */
public interface CardRepository {

	/**
	 * Needs only the CardService, so this is how to get the CardProfile that most of the other
	 * calls require.
	 */
	@Nullable
	Object getCardProfile(
			@NotNull CardService cardService,
			@NotNull Continuation<? super Result<? extends CardProfile>> continuation
	);
	/**
	 * Select calls change the card's current application or file. Later reads, verifications and
	 * MSE commands act on whatever was selected last, so run them in that order.
	 */
	@Nullable
	Object selectMasterFile(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);


	@Nullable
	Object selectEidApp(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	@Nullable
	Object selectCertificatesApp(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	@Nullable
	Object selectQesApp(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);


	@Nullable
	Object selectEsApp(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	@Nullable
	Object selectIasQesApp(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	@Nullable
	Object selectEidISApp(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	@Nullable
	Object selectEfATRFile(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	@Nullable
	Object getCardTypeInfoUrl(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<String>> continuation
	);

	@Nullable
	Object getTrustPoints(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<String>> continuation
	);

	/**
	 * Unlike the other reads, this takes no CardProfile and no CardService, only the
	 * PassportService.
	 */
	@Nullable
	Object readDataGroups(
			@NotNull PassportService passportService,
			@NotNull Continuation<? super Result<DGResult>> continuation
	);

	@Nullable
	Object getEfCardSecurity(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * The document number, date of birth and date of expiry together form the PACE key. A mistyped
	 * field gives a key that the card rejects during performPace.
	 */
	@Nullable
	Object createMRZKey(
			@NotNull String documentNumber,
			@NotNull String dateOfBirth,
			@NotNull String dateOfExpiry,
			@NotNull Continuation<? super Result<? extends PACEKeySpec>> continuation
	);

	/**
	 * CAN, PIN and PUK keys are built from a SecureString, while the MRZ key is built from plain
	 * Strings. Pass the resulting spec to performPace.
	 */
	@Nullable
	Object createCANKey(
			@NotNull SecureString can,
			@NotNull Continuation<? super Result<? extends PACEKeySpec>> continuation
	);

	@Nullable
	Object createPINKey(
			@NotNull SecureString can,
			@NotNull Continuation<? super Result<? extends PACEKeySpec>> continuation
	);


	@Nullable
	Object createPUKKey(
			@NotNull SecureString can,
			@NotNull Continuation<? super Result<? extends PACEKeySpec>> continuation
	);

	/**
	 * Runs PACE with the given key spec. Calls that rely on the secure messaging channel from PACE
	 * need this to succeed first.
	 */
	@Nullable
	Object performPace(
			@NotNull PassportService passportService,
			@NotNull PACEKeySpec key,
			boolean isCanAllowed,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//GENERAL AUTHENTICATE
	@Nullable
	Object generalAuthenticate(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//TERMINAL AUTHENTICATE
	@Nullable
	Object executeCVCChain(
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);


	/**
	 * MSE SET AT prepares the next authentication step. This overload names no key reference.
	 */
	@Nullable
	Object mseSetAT(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);


	/**
	 * Same as the overload above, but also tells the card which key reference to use.
	 */
	@Nullable
	Object mseSetAT(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			int keyID,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * MSE SET CT sets the confidentiality template that a following decryption relies on.
	 */
	@Nullable
	Object mseSetCT(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			int keyID,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);


	/**
	 * MSE SET DST sets the signature template. Send it before signing so the card uses the key
	 * that keyID refers to.
	 */
	@Nullable
	Object mseSetDST(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			int keyID,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Signs a hash the caller has already computed. The scheme picks the signature algorithm, and
	 * certificateIndex picks which certificate's key signs.
	 */
	@Nullable
	Object signDataIA(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull CertificateIndex certificateIndex,
			@NotNull OIDScheme scheme,
			@NotNull byte[] hash,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	@Nullable
	Object getESCertificate(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	@Nullable
	Object getQESCertificate(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	@Nullable
	Object getENCCertificate(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//EF_ESCertificate
	@Nullable
	Object getESKeyID(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<Integer>> continuation
	);


	/**
	 * The key reference comes back boxed as an Integer because it travels inside a generic Result.
	 */
	@Nullable
	Object getQESKeyID(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<Integer>> continuation
	);

	//EF_ENCCertificate
	@Nullable
	Object getENCKeyID(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<Integer>> continuation
	);

	/**
	 * Raw command passthrough: commands go in as strings and responses come back as strings, not
	 * as ResponseAPDU. It takes no PassportService or CardProfile.
	 */
	@Nullable
	Object executeAPDUList(
			@NotNull CardService cardService,
			@NotNull List<String> apduList,
			@NotNull Continuation<? super Result<? extends List<String>>> continuation
	);

	//BOK
	@Nullable
	Object verifyBOK(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString pin,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//KEP
	@Nullable
	Object verifyKEP(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString pin,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//PUK
	@Nullable
	Object verifyPUK(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString puk,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//BOK STATUS
	@Nullable
	Object getBOKStatus(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//KEP STATUS
	@Nullable
	Object getKEPStatus(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//PUK STATUS
	@Nullable
	Object getPUKStatus(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Takes both the current and the new value. The Explicit variants below take only the new
	 * value.
	 */
	@Nullable
	Object changeBOK(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString oldBOK,
			@NotNull SecureString newBOK,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);


	@Nullable
	Object changeBOKExplicit(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString newBOK,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);


	/**
	 * Same shape as changeBOK; the parameters keep the oldBOK and newBOK names.
	 */
	@Nullable
	Object changeKEP(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString oldBOK,
			@NotNull SecureString newBOK,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);


	@Nullable
	Object changeKEPExplicit(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString newBOK,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	@Nullable
	Object changePUKExplicit(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString newBOK,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//MSE SET RESTORE SECURITY ENVIRONMENT
	@Nullable
	Object mseSetRestoreSign(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//SIGN Data ES/QES
	@Nullable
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
	@Nullable
	Object sigZepVerifyPin(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString bok,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//RESET SECURE MESSAGING
	@Nullable
	Object resetSecureMessaging(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	//carry out chip authentication
	@Nullable
	Object performChipAuthentication(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull byte[] oid,
			@NotNull byte[] rawPublicKeyBytes,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	@Nullable
	Object test(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	@Nullable
	Object checkBOKActivated(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	@Nullable
	Object decryptData(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull byte[] data,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Unblocks with the PUK passed in. unblockKEP below takes no secret at all.
	 */
	@Nullable
	Object unblockBOK(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull SecureString puk,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	@Nullable
	Object revokeBOKAccessRight(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);
	@Nullable
	Object unblockKEP(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);

	/**
	 * Pairs with mseSetRestoreSign, but for the decryption environment rather than the signing
	 * one.
	 */
	@Nullable
	Object mseSetRestoreDecrypt(
			@NotNull CardService cardService,
			@NotNull PassportService passportService,
			@NotNull CardProfile cardProfile,
			@NotNull Continuation<? super Result<ResponseAPDU>> continuation
	);
}
