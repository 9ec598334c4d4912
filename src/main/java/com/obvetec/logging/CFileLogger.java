/*
 * Appends one timestamped line for each WriteLog call to a log file. Nothing is written when
 * logging is disabled or no file is named; a failed write is dropped, so logging never breaks
 * the caller.
 */
package com.obvetec.logging;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CFileLogger implements ILogger
{
	private final String m_szFile;
	private final boolean m_bEnabled;

	public CFileLogger(String file, boolean enabled)
	{
		m_szFile = file;
		m_bEnabled = enabled && file != null && file.length() > 0;
	}

	@Override
	public synchronized void WriteLog(int level, String line)
	{
		if (!m_bEnabled)
		{
			return;
		}
		String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		try (Writer w = new OutputStreamWriter(new FileOutputStream(m_szFile, true), StandardCharsets.UTF_8))
		{
			w.write(stamp + " [" + level + "] " + line + System.lineSeparator());
		}
		catch (Exception e)
		{
			// a log line that cannot be written is dropped.
		}
	}
}
