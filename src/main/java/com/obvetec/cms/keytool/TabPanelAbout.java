/*
 * Forwards its view, string resource and logger to ITabPanel and does nothing when its card action
 * runs.
 */
package com.obvetec.cms.keytool;

import com.obvetec.logging.ILogger;
import com.obvetec.util.IStringResource;

public class TabPanelAbout extends ITabPanel
{
	public TabPanelAbout(KeyToolView view, IStringResource sr, ILogger logger)
	{
		super(view, sr, logger);
	}

	@Override
	public void OnPerformCardAction()
	{
	}
}
