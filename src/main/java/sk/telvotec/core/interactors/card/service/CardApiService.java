/*
 * Declares an asynchronous interface to a smart card, used through SCUBA's CardService and JMRTD's
 * PassportService. It covers changing, verifying and unblocking card secrets, selecting
 * applications and files, reading key IDs, certificates and status, Manage Security Environment
 * setup, PACE and chip authentication, signing and decryption. Most operations take the raw
 * CardService, the PassportService and a CardProfile, and report a Result wrapping the card's
 * ResponseAPDU. The key builders instead yield a PACEKeySpec of the type performPace consumes, so
 * a key is built first and then passed to performPace. Each method follows the Kotlin suspend
 * calling convention: the trailing Continuation is resumed with the Result, and the Object return
 * is either that Result or the coroutine suspension marker.
 */
package sk.telvotec.core.interactors.card.service;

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
 * Because every method returns Object rather than a typed Result, Java callers must check for the
 * suspension marker before casting, or call these methods from Kotlin coroutine code where the
 * convention is handled for them.
 */
public interface CardApiService {
   /**
    * Takes both the current and the replacement BOK as SecureString, so neither secret travels as
    * a plain String; the outcome is the card's ResponseAPDU inside a Result.
    */
   @NotNull
   Object changeBOK(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString oldBok, @NotNull SecureString newBok, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Unlike changeBOK, only the new BOK is passed, so any proof of the old value has to come from
    * state already set up on the card session.
    */
   @NotNull
   Object changeBOKExplicit(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString newBok, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Mirrors changeBOK for the KEP secret, taking the old and new values as SecureString.
    */
   @NotNull
   Object changeKEP(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString oldKep, @NotNull SecureString newKep, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Mirrors changeBOKExplicit for KEP: only the new value is supplied.
    */
   @NotNull
   Object changeKEPExplicit(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString newKep, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * The only PUK change method here, and it takes just the new PUK; there is no variant that
    * takes the old value.
    */
   @NotNull
   Object changePUKExplicit(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString newPuk, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object checkBOKActivated(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Takes no card, passport service or profile, only the CAN, and yields a PACEKeySpec for
    * performPace.
    */
   @NotNull
   Object createCANKey(@NotNull SecureString can, @NotNull Continuation<? super Result<? extends PACEKeySpec>> continuation);

   /**
    * Unlike the other key builders, its inputs are plain Strings, not SecureString: the document
    * number, date of birth and date of expiry.
    */
   @NotNull
   Object createMRZKey(@NotNull String documentNumber, @NotNull String dateOfBirth, @NotNull String dateOfExpiry, @NotNull Continuation<? super Result<? extends PACEKeySpec>> continuation);

   /**
    * Wraps a SecureString PIN into a PACEKeySpec, with no card access in its parameters.
    */
   @NotNull
   Object createPINKey(@NotNull SecureString pin, @NotNull Continuation<? super Result<? extends PACEKeySpec>> continuation);

   /**
    * Same shape as createPINKey, building the PACEKeySpec from a PUK.
    */
   @NotNull
   Object createPUKKey(@NotNull SecureString puk, @NotNull Continuation<? super Result<? extends PACEKeySpec>> continuation);

   /**
    * Sends the given bytes for decryption and returns the raw ResponseAPDU, so the caller has to
    * extract the plaintext from the response.
    */
   @NotNull
   Object decryptData(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull byte[] data, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Works only on the CardService, with no passport service or profile. It takes command APDUs as
    * strings and returns a list of strings, where the other card calls return a single
    * ResponseAPDU.
    */
   @NotNull
   Object executeAPDUList(@NotNull CardService cardService, @NotNull List<String> apduList, @NotNull Continuation<? super Result<? extends List<String>>> continuation);

   /**
    * Takes no CardService, only the PassportService and the profile, so whatever chain it sends
    * goes through the JMRTD service alone.
    */
   @NotNull
   Object executeCVCChain(@NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object generalAuthenticate(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object getBOKStatus(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Needs only the CardService and produces the CardProfile that nearly every other method takes,
    * so it has to succeed before those calls can be made.
    */
   @NotNull
   Object getCardProfile(@NotNull CardService cardService, @NotNull Continuation<? super Result<? extends CardProfile>> continuation);

   @NotNull
   Object getCardTypeInfo(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object getENCCertificate(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object getENCKeyID(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object getESCertificate(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object getESKeyID(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Returns the card's response wrapped in a Result, like the status and certificate getters; the
    * caller decodes the contents.
    */
   @NotNull
   Object getEfCardSecurity(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object getKEPStatus(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object getPUKStatus(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object getQESCertificate(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object getQESKeyID(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object getTrustPoints(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Overload of mseSetAT that takes an explicit int keyId. The overload below picks its key by
    * other means.
    */
   @NotNull
   Object mseSetAT(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, int keyId, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Overload without keyId; the key reference it uses is not a parameter, so it comes from the
    * profile or the implementation.
    */
   @NotNull
   Object mseSetAT(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Takes an int keyId like the keyed mseSetAT and mseSetDST; the three differ only in name.
    */
   @NotNull
   Object mseSetCT(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, int keyId, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object mseSetDST(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, int keyId, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Takes no key id. Named as the decrypt counterpart of mseSetRestoreSign, it fits ahead of
    * decryptData, though the interface does not enforce that order.
    */
   @NotNull
   Object mseSetRestoreDecrypt(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object mseSetRestoreSign(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Takes the card key as two separate byte arrays, one for each of the X and Y coordinates named
    * in the parameters.
    */
   @NotNull
   Object performChipAuthentication(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull byte[] cardKeyPukX, @NotNull byte[] cardKeyPukY, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Consumes a PACEKeySpec from one of the create*Key methods and needs no CardService or
    * profile. The returnIdPICC flag switches whether the PICC identifier is requested as part of
    * the result.
    */
   @NotNull
   Object performPace(@NotNull PassportService passportService, @NotNull PACEKeySpec paceKey, boolean returnIdPICC, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Takes only the PassportService and returns a DGResult rather than a ResponseAPDU, so it is
    * the one call here that yields parsed document data.
    */
   @NotNull
   Object readDataGroups(@NotNull PassportService passportService, @NotNull Continuation<? super Result<DGResult>> continuation);

   /**
    * Takes the same three card arguments as the other operations and reports the card response.
    */
   @NotNull
   Object resetSecureMessaging(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Acts on the BOK access right without any secret argument, so it relies on the session's
    * current authentication state.
    */
   @NotNull
   Object revokeBOKAccessRight(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Like the other select methods, it returns the SELECT response, and the card stays on that
    * application for the calls that follow.
    */
   @NotNull
   Object selectCertificatesApp(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object selectEfATRFile(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object selectEidApp(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object selectEidISApp(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object selectEsApp(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object selectIasQesApp(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object selectMasterFile(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object selectQesApp(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Takes the PIN as a SecureString, like verifyBOK and verifyKEP, but its name marks it as a
    * separate verification path.
    */
   @NotNull
   Object sigZepVerifyPin(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString pin, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Signs the given data bytes using the certificate picked by CertificateIndex and the algorithm
    * identified by OIDScheme, and returns the signature inside the ResponseAPDU.
    */
   @NotNull
   Object signDataCDS(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull CertificateIndex certificateIndex, @NotNull OIDScheme oidScheme, @NotNull byte[] data, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Same parameters as signDataCDS; the two differ only in name.
    */
   @NotNull
   Object signDataIA(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull CertificateIndex certificateIndex, @NotNull OIDScheme oidScheme, @NotNull byte[] data, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Same signature as the card query methods, with no extra input.
    */
   @NotNull
   Object test(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Takes the PUK as a SecureString to unblock the BOK.
    */
   @NotNull
   Object unblockBOK(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString puk, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Takes no secret parameter, unlike unblockBOK, so the needed authorization must already be in
    * place on the card session.
    */
   @NotNull
   Object unblockKEP(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Verifies the given BOK; the ResponseAPDU carries the card's verdict, which the caller has to
    * inspect.
    */
   @NotNull
   Object verifyBOK(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString bok, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @NotNull
   Object verifyKEP(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString kep, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Verifies a PUK given as a SecureString, in the same form as verifyBOK and verifyKEP.
    */
   @NotNull
   Object verifyPUK(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString puk, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);
}
