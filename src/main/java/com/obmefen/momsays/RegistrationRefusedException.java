/*
 * Thrown by RegisterWorkThread when the server answers with id -1.
 */
package com.obmefen.momsays;

public class RegistrationRefusedException extends Exception {
}
