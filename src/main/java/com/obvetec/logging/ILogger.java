/*
 * A log sink: each line is written with a level; 5 is the debug level KeyToolApp uses.
 */
package com.obvetec.logging;

public interface ILogger
{
	public void WriteLog(int level, String line);
}
