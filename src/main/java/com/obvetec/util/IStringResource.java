/*
 * Looks up a display text by its key.
 */
package com.obvetec.util;

public interface IStringResource
{
	public String getString(String key);
}
