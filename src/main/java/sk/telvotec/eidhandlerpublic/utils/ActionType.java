/*
 * Enumerates action types, with AUTH as the only constant.
 */
package sk.telvotec.eidhandlerpublic.utils;

public enum ActionType {
  AUTH;
}
