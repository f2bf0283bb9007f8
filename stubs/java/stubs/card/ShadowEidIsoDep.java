// Stand-in for the eID card (a device): Robolectric shadow of IsoDep that puts the current EidCard
// behind every ISO-DEP tag: transceive goes to the card, the historical bytes are the card's, and
// connecting is a new tap (the card's volatile state is reset). Enable it with
// @Config(shadows = ShadowEidIsoDep.class) and deliver ShadowEidIsoDep.tag() to the SDK's screen.
package stubs.card;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Sends every IsoDep in a Robolectric sandbox to the one static EidCard rather than to an NFC
 * service. connect resets the card as a new tap would, transceive hands the bytes to it, and a
 * null card makes both throw TagLostException.
 */
@Implements(IsoDep.class)
public class ShadowEidIsoDep extends ShadowIsoDep {

    private static volatile EidCard card;

    @RealObject
    private IsoDep realIsoDep;

    /**
     * Puts a card in the field; null takes it away (connect and transceive then throw
     * TagLostException). The card stays set across tests of one sandbox: set it in each test.
     */
    public static void setCard(EidCard eidCard) {
        card = eidCard;
    }

    public static EidCard card() {
        return card;
    }

    /** A tag with the ISO-DEP technology only, as the SDK's NFC screens receive it. */
    public static Tag tag() {
        return Tag.createMockTag(new byte[] {0x04, 0x11, 0x22, 0x33}, new int[] {TagTechnology.ISO_DEP},
                new Bundle[] {new Bundle()}, 0L);
    }

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        // The real constructor keeps the tag, which scuba's getATR() reads through getTag().
        Shadow.invokeConstructor(IsoDep.class, realIsoDep, ClassParameter.from(Tag.class, tag));
        setExtendedLengthApduSupported(true);
        setMaxTransceiveLength(65279);
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        EidCard current = card;
        if (current == null) {
            throw new TagLostException("Tag was lost.");
        }
        super.connect();
        current.reset();
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        EidCard current = card;
        if (current == null) {
            throw new TagLostException("Tag was lost.");
        }
        return current.transceive(data);
    }

    @Implementation
    protected byte[] getHistoricalBytes() {
        EidCard current = card;
        return current == null ? null : current.historicalBytes();
    }
}
