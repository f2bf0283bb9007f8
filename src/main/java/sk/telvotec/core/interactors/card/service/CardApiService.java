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
 * Every method is a Kotlin suspending function in Java form. The trailing Continuation receives
 * the Result, and the Object returned is either that value or the coroutine-suspended marker, so a
 * Java caller must check for the marker rather than cast it straight to Result.
 */
public interface CardApiService {
   /**
    * Takes both the current and the new BOK secret, unlike changeBOKExplicit, which takes only the
    * new one.
    */
   @Nullable
   Object changeBOK(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString oldBok, @NotNull SecureString newBok, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * The "Explicit" change methods (BOK, KEP, PUK) take no old secret. Any check of the holder's
    * right to change it is left to whatever was done on the card before the call.
    */
   @Nullable
   Object changeBOKExplicit(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString newBok, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Same shape as changeBOK: old and new KEP secret, answered with the card's raw ResponseAPDU.
    */
   @Nullable
   Object changeKEP(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString oldKep, @NotNull SecureString newKep, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object changeKEPExplicit(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString newKep, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object changePUKExplicit(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString newPuk, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object checkBOKActivated(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * The create*Key methods take only the secret or document data and return a PACEKeySpec. They
    * take no CardService, so they can be called before any card channel exists.
    */
   @Nullable
   Object createCANKey(@NotNull SecureString can, @NotNull Continuation<? super Result<? extends PACEKeySpec>> continuation);

   /**
    * Unlike the CAN, PIN and PUK variants, these three values are passed as plain String, not
    * SecureString.
    */
   @Nullable
   Object createMRZKey(@NotNull String documentNumber, @NotNull String dateOfBirth, @NotNull String dateOfExpiry, @NotNull Continuation<? super Result<? extends PACEKeySpec>> continuation);

   @Nullable
   Object createPINKey(@NotNull SecureString pin, @NotNull Continuation<? super Result<? extends PACEKeySpec>> continuation);

   @Nullable
   Object createPUKKey(@NotNull SecureString puk, @NotNull Continuation<? super Result<? extends PACEKeySpec>> continuation);

   @Nullable
   Object decryptData(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull byte[] data, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Takes APDUs as a list of strings and answers with a list of strings, with no PassportService
    * or CardProfile. The format of each string is whatever the implementation expects.
    */
   @Nullable
   Object executeAPDUList(@NotNull CardService cardService, @NotNull List<String> apduList, @NotNull Continuation<? super Result<? extends List<String>>> continuation);

   /**
    * Takes no CardService, only the PassportService and profile, unlike most card commands here.
    */
   @Nullable
   Object executeCVCChain(@NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object generalAuthenticate(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object getBOKStatus(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Needs only the CardService. The CardProfile it yields is the kind of value every
    * profile-taking method below expects.
    */
   @Nullable
   Object getCardProfile(@NotNull CardService cardService, @NotNull Continuation<? super Result<? extends CardProfile>> continuation);

   @Nullable
   Object getCardTypeInfo(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object getENCCertificate(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object getENCKeyID(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object getESCertificate(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object getESKeyID(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object getEfCardSecurity(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object getKEPStatus(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object getPUKStatus(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object getQESCertificate(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object getQESKeyID(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object getTrustPoints(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * This overload takes an explicit keyId. The overload below takes none, so the two are told
    * apart only by arity.
    */
   @Nullable
   Object mseSetAT(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, int keyId, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object mseSetAT(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object mseSetCT(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, int keyId, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object mseSetDST(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, int keyId, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object mseSetRestoreDecrypt(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object mseSetRestoreSign(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object performChipAuthentication(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull byte[] keyData, @NotNull byte[] authData, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Takes a PACEKeySpec, as built by the create*Key methods, and no CardService or CardProfile.
    */
   @Nullable
   Object performPace(@NotNull PassportService passportService, @NotNull PACEKeySpec paceKey, boolean flag, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Answers with a DGResult rather than a raw ResponseAPDU, and needs only the PassportService.
    */
   @Nullable
   Object readDataGroups(@NotNull PassportService passportService, @NotNull Continuation<? super Result<DGResult>> continuation);

   @Nullable
   Object resetSecureMessaging(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object revokeBOKAccessRight(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object selectCertificatesApp(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object selectEfATRFile(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object selectEidApp(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object selectEidISApp(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object selectEsApp(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object selectIasQesApp(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object selectMasterFile(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object selectQesApp(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Takes the PIN as a SecureString, like the other verify methods, and answers with the raw
    * ResponseAPDU.
    */
   @Nullable
   Object sigZepVerifyPin(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString pin, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * signDataCDS and signDataIA share one signature: certificate index, OID scheme and the data
    * bytes. Only the method chosen differs.
    */
   @Nullable
   Object signDataCDS(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull CertificateIndex certificateIndex, @NotNull OIDScheme oidScheme, @NotNull byte[] data, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object signDataIA(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull CertificateIndex certificateIndex, @NotNull OIDScheme oidScheme, @NotNull byte[] data, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object test(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Takes the PUK as input, whereas unblockKEP below takes no secret at all.
    */
   @Nullable
   Object unblockBOK(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString puk, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   /**
    * Takes no secret, unlike unblockBOK.
    */
   @Nullable
   Object unblockKEP(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object verifyBOK(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString bok, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object verifyKEP(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString kep, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);

   @Nullable
   Object verifyPUK(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull SecureString puk, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);
}
