/*
 * Thrown by RegisterWorkThread when UtilityTable returns no private key for signing.
 */
package com.obmefen.momsays;

public class MissingPrivateKeyException extends Exception {
}
