/*
 * Holds two 16-byte arrays, allocated new for each instance and publicly writable.
 */
package com.obmefen.momsays;

public class ByteBlockPair
{
	public byte[] first = new byte[16];
	public byte[] second = new byte[16];
}
