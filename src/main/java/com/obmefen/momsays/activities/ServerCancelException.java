/*
 * A checked exception with no members, thrown by the cancel thread when its activity is no longer
 * available.
 */
package com.obmefen.momsays.activities;

public class ServerCancelException extends Exception {}
