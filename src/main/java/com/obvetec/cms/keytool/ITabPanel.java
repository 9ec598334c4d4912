/*
 * Base panel for the key tool's tabs. It keeps the owning KeyToolView, string resource and logger
 * passed at construction and records the selected reader name, while its card-action hooks do
 * nothing by default and the unblock hook returns an empty string.
 */
package com.obvetec.cms.keytool;

import com.obvetec.logging.ILogger;
import com.obvetec.util.IStringResource;

import javax.swing.JPanel;

public class ITabPanel extends JPanel
{
	protected String m_szCurrentReader = null;
	protected KeyToolView m_view = null;
	protected ILogger m_log = null;
	protected IStringResource m_resource = null;
	
	public ITabPanel(KeyToolView view, IStringResource resource, ILogger log)
	{
		m_view = view;
		m_log = log;
		m_resource = resource;
	}
	
	public void OnPerformCardAction()
	{
	}
	
	public String OnPerformCardActionUnblockPin(String request, String pinStr, String pinBox, int unblock)
	{
		return "";
	}
	
	public void OnPerformCardAction(String id)
	{
	}
	
	public void OnReaderSelectionChanged(String reader)
	{
		m_szCurrentReader = reader;
	}
}
