/*
 * Enumerates four PIN states: OK, SUSPENDED, BLOCKED and NOT_ACTIVATED.
 */
package sk.telvotec.pinmanagement.data.result;

public enum PINState {
  OK,
  SUSPENDED,
  BLOCKED,
  NOT_ACTIVATED;
}
