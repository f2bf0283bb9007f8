/*
 * Three card profile families: COSMO, CARD_OS and ICAO.
 */
package sk.telvotec.core.data.interactors.result;

public enum CardProfileType {
    COSMO,
    CARD_OS,
    ICAO
}
