/*
 * Checked exception declaring no members beyond its implicit default constructor.
 */
package com.obmefen.momsays;

public class ServerRegistrationException extends Exception {
}
