/*
 * Thrown by RegisterWorkThread when generating the new key pair yields no public key.
 */
package com.obmefen.momsays;

public class MissingPublicKeyException extends Exception {
}
