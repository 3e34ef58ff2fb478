/*
 * Checked exception that declares no constructor, message or fields beyond those of Exception.
 */
package com.obmefen.momsays.services;

public class ServiceException extends Exception {

}
