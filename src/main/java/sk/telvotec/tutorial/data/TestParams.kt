/*
 * Bundles a card service, a passport service and a card profile into one value.
 */
package sk.telvotec.tutorial.data

import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import sk.telvotec.core.utils.profiles.CardProfile

data class TestParams(val cardService: CardService, val passportService: PassportService, val cardProfile: CardProfile)
