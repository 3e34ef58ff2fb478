/*
 * Checked exception thrown by RegisterWorkThread when a decrypted reply is not "ack".
 */
package com.obmefen.momsays;

public class AckMismatchException extends Exception {
}
