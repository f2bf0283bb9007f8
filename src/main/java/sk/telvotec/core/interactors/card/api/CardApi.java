/*
 * Declares the smart-card operations that an implementation runs over a pair of services: a scuba
 * CardService and a jmrtd PassportService. The operations cover deriving PACE key specs from a
 * CAN, MRZ fields, a PIN or a PUK, and selecting applications and files. They also cover MSE set
 * commands, verifying, changing and resetting secrets, signing, decrypting, reading certificates
 * and data groups, and running PACE and chip authentication. Most methods also take a CardProfile,
 * and getCardProfile yields one from a CardService alone. The create*Key methods resolve to the
 * PACEKeySpec type that performPace takes as keySpec.
 */
package sk.telvotec.core.interactors.card.api;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import kotlin.coroutines.Continuation;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.PassportService;

import sk.telvotec.core.data.interactors.params.CertificateIndex;
import sk.telvotec.core.data.interactors.params.OIDScheme;
import sk.telvotec.core.data.interactors.result.DGResult;
import sk.telvotec.core.secureString.SecureString;
import sk.telvotec.core.utils.profiles.CardProfile;

/**
 * This is the Java view of Kotlin suspend functions. Each method takes a Continuation last and
 * returns either its result or the coroutine-suspended marker, never null, so the Object is
 * NotNull and Kotlin sees a non-null result. The value a caller finally gets is the
 * Continuation's type argument, which is a ResponseAPDU for most calls here.
 */
public interface CardApi {

    /**
     * GENERATE-TYPE METHODS
     */
    @NotNull
    Object createCANKey(@NotNull SecureString can, @NotNull Continuation<? super PACEKeySpec> continuation);
    /**
     * Unlike the other three key builders, takes its three document fields as plain Strings rather
     * than SecureString.
     */
    @NotNull
    Object createMRZKey(@NotNull String documentNumber, @NotNull String dateOfBirth, @NotNull String dateOfExpiry, @NotNull Continuation<? super PACEKeySpec> continuation);
    @NotNull
    Object createPINKey(@NotNull SecureString pin, @NotNull Continuation<? super PACEKeySpec> continuation);
    /**
     * None of the four create*Key methods takes a card service, so none of them needs a card
     * connection passed in to build a key spec.
     */
    @NotNull
    Object createPUKKey(@NotNull SecureString puk, @NotNull Continuation<? super PACEKeySpec> continuation);


    /**
     * mseSetAT, mseSetCT and mseSetDST share one signature and differ only by name. Each takes a
     * caller-built data byte array.
     */
    @NotNull
    Object mseSetAT(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile profile, @NotNull byte[] data, @NotNull Continuation<? super ResponseAPDU> continuation);
    @NotNull
    Object mseSetCT(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile profile, @NotNull byte[] data, @NotNull Continuation<? super ResponseAPDU> continuation);
    @NotNull
    Object mseSetDST(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile profile, @NotNull byte[] data, @NotNull Continuation<? super ResponseAPDU> continuation);
    /**
     * physicalCardService and wrappedService have the same CardService and PassportService types
     * that other methods name cardService and passportService. This variant takes only the key
     * reference, while resetRetryCounterWithChange also takes a newSecret.
     */
    @NotNull
    Object resetRetryCounter(@NotNull CardService physicalCardService, @NotNull PassportService wrappedService, @NotNull CardProfile profile, int keyReference, @NotNull Continuation<? super ResponseAPDU> continuation);
    @NotNull
    Object resetRetryCounterWithChange(@NotNull CardService physicalCardService, @NotNull PassportService wrappedService, @NotNull CardProfile profile, int keyReference, @NotNull SecureString newSecret, @NotNull Continuation<? super ResponseAPDU> continuation);
    /**
     * Takes both oldSecret and newSecret, in that order. changeReferenceExplicit takes a single
     * secret instead.
     */
    @NotNull
    Object changeReference(@NotNull CardService physicalCardService, @NotNull PassportService wrappedService, @NotNull CardProfile profile, int keyReference, @NotNull SecureString oldSecret, @NotNull SecureString newSecret, @NotNull Continuation<? super ResponseAPDU> continuation);
    @NotNull
    Object changeReferenceExplicit(@NotNull CardService physicalCardService, @NotNull PassportService wrappedService, @NotNull CardProfile profile, int keyReference, @NotNull SecureString secret, @NotNull Continuation<? super ResponseAPDU> continuation);
    /**
     * Has the same parameters as the select methods further down, though it is declared among the
     * secret-handling methods.
     */
    @NotNull
    Object selectQesApp(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile profile, @NotNull Continuation<? super ResponseAPDU> continuation);


    /**
     * GET-TYPE METHODS
     */
    @NotNull
    Object getCertificate(@NotNull CardService cardService, @NotNull PassportService passportService, short fileId, @NotNull Continuation<? super ResponseAPDU> continuation);
    /**
     * Takes only a CardService and resolves to a CardProfile rather than a ResponseAPDU. It is the
     * one method here that yields the profile most other methods take.
     */
    @NotNull
    Object getCardProfile(@NotNull CardService cardService, @NotNull Continuation<? super CardProfile> continuation);
    @NotNull
    Object getCardTypeInfo(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile profile, @NotNull Continuation<? super ResponseAPDU> continuation);
    @NotNull
    Object getTrustPoints(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile profile, @NotNull Continuation<? super ResponseAPDU> continuation);
    /**
     * pinReference, like keyRef, keyReference and accessRight elsewhere, is a plain int with no
     * range given by the interface, so any check is left to the implementation.
     */
    @NotNull
    Object getPINStatus(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile profile, int pinReference, @NotNull Continuation<? super ResponseAPDU> continuation);
    @NotNull
    Object getKeyID(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile profile, int keyRef, @NotNull Continuation<? super ResponseAPDU> continuation);


    /**
     * SELECT-TYPE METHODS
     */
    @NotNull
    Object selectMasterFile(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super ResponseAPDU> continuation);
    /**
     * The select methods call the profile cardProfile rather than profile; its type and position
     * are unchanged.
     */
    @NotNull
    Object selectEidISApp(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super ResponseAPDU> continuation);
    @NotNull
    Object selectEsApp(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super ResponseAPDU> continuation);
    @NotNull
    Object selectEidApp(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super ResponseAPDU> continuation);
    @NotNull
    Object selectCertificatesApp(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super ResponseAPDU> continuation);
    @NotNull
    Object selectIasQesApp(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super ResponseAPDU> continuation);


    /**
     * signDataIA and signDataCDS share one signature and differ only by name. Each takes a
     * certificate index, an OID scheme and the raw unsignedData bytes.
     */
    @NotNull
    Object signDataIA(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull CertificateIndex certificateIndex, @NotNull OIDScheme oidScheme, @NotNull byte[] unsignedData, @NotNull Continuation<? super ResponseAPDU> continuation);
    @NotNull
    Object signDataCDS(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull CertificateIndex certificateIndex, @NotNull OIDScheme oidScheme, @NotNull byte[] unsignedData, @NotNull Continuation<? super ResponseAPDU> continuation);
    /**
     * Takes no payload beyond the two services and the profile.
     */
    @NotNull
    Object generalAuthenticate(@NotNull CardService physicalCardService, @NotNull PassportService wrappedService, @NotNull CardProfile profile, @NotNull Continuation<? super ResponseAPDU> continuation);


    /**
     * DECRYPT-TYPE METHODS
     */
    @NotNull
    Object decryptData(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull byte[] encodedData, @NotNull Continuation<? super ResponseAPDU> continuation);


    @NotNull
    Object resetSecureMessaging(@NotNull CardService cardService, @NotNull PassportService passportService, @NotNull CardProfile cardProfile, @NotNull Continuation<? super ResponseAPDU> continuation);


    /**
     * Works on plain string commands rather than APDU objects. It takes only the CardService, with
     * no PassportService or profile, and resolves to a List<String>.
     */
    @NotNull
    Object executeAPDUList(@NotNull CardService physicalCardService, @NotNull List<String> commands, @NotNull Continuation<? super List<String>> continuation);
    /**
     * Takes a PassportService and a profile but no CardService.
     */
    @NotNull
    Object executeCVCChain(@NotNull PassportService passportService, @NotNull CardProfile profile, @NotNull Continuation<? super ResponseAPDU> continuation);
    @NotNull
    Object test(@NotNull CardService physicalCardService, @NotNull PassportService wrappedService, @NotNull CardProfile profile, @NotNull Continuation<? super ResponseAPDU> continuation);


    /**
     * Needs only a PassportService and resolves to a DGResult, not a ResponseAPDU.
     */
    @NotNull
    Object readDataGroups(@NotNull PassportService passportService, @NotNull Continuation<? super DGResult> continuation);
    /**
     * This is the one method that declares checked exceptions, so Java callers must catch or
     * rethrow IOException, NoSuchAlgorithmException and CardServiceException. Like readDataGroups,
     * it takes no CardService or profile.
     */
    @NotNull
    Object performPace(@NotNull PassportService passportService, @NotNull PACEKeySpec keySpec, boolean deriveId, @NotNull Continuation<? super ResponseAPDU> continuation) throws IOException, NoSuchAlgorithmException, CardServiceException;
    /**
     * cardKeyPukX and cardKeyPukY are both required raw byte arrays, passed alongside the
     * CardService, PassportService and CardProfile.
     */
    @NotNull
    Object performChipAuthentication(@NotNull CardService physicalCardService, @NotNull PassportService wrappedService,  @NotNull CardProfile profile, @NotNull byte[] cardKeyPukX, @NotNull byte[] cardKeyPukY, @NotNull Continuation<? super ResponseAPDU> continuation);
    @NotNull
    Object checkBOKActivated(@NotNull CardService physicalCardService, @NotNull PassportService wrappedService, @NotNull CardProfile profile, @NotNull Continuation<? super ResponseAPDU> continuation);
    /**
     * accessRight is passed as a bare int alongside the services and profile.
     */
    @NotNull
    Object revokeAccessRight(@NotNull CardService physicalCardService, @NotNull PassportService wrappedService, @NotNull CardProfile profile, int accessRight, @NotNull Continuation<? super ResponseAPDU> continuation);
    /**
     * mseSetRestoreDecrypt and mseSetRestoreSign share one signature. Unlike mseSetAT, mseSetCT
     * and mseSetDST, they take no data array.
     */
    @NotNull
    Object mseSetRestoreDecrypt(@NotNull CardService physicalCardService, @NotNull PassportService wrappedService, @NotNull CardProfile profile, @NotNull Continuation<? super ResponseAPDU> continuation);
    @NotNull
    Object mseSetRestoreSign(@NotNull CardService physicalCardService, @NotNull PassportService wrappedService, @NotNull CardProfile profile, @NotNull Continuation<? super ResponseAPDU> continuation);
    @NotNull
    Object selectEfATRFile(@NotNull CardService physicalCardService, @NotNull PassportService wrappedService, @NotNull CardProfile profile, @NotNull Continuation<? super ResponseAPDU> continuation);
    /**
     * Has the same services-and-profile parameters as selectEfATRFile, with no further arguments.
     */
    @NotNull
    Object getEfCardSecurity(@NotNull CardService physicalCardService, @NotNull PassportService wrappedService, @NotNull CardProfile profile, @NotNull Continuation<? super ResponseAPDU> continuation);
    /**
     * This overload is keyed by keyReference alone and takes no secret.
     */
    @NotNull
    Object verify(@NotNull CardService physicalCardService, @NotNull PassportService wrappedService,  @NotNull CardProfile profile, int keyReference, @NotNull Continuation<? super ResponseAPDU> continuation);
    /**
     * secured and secret are the two extra arguments that select this overload instead of
     * the five-argument one.
     */
    @NotNull
    Object verify(@NotNull CardService physicalCardService, @NotNull PassportService wrappedService, @NotNull CardProfile profile, int keyReference, boolean secured, @NotNull SecureString secret, @NotNull Continuation<? super ResponseAPDU> continuation);

}
