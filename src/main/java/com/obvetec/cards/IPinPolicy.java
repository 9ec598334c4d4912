/*
 * The rules a new PIN must follow. validatePin checks a PIN and its confirmation against each rule
 * and reports one item a rule, its szMsg "OK$$$<rule text>$$$" or "FAILED$$$<rule text>$$$"; the
 * dialogs join and split these texts.
 */
package com.obvetec.cards;

import java.util.ArrayList;
import java.util.List;

public interface IPinPolicy
{
	public CValidatePinResult validatePin(String pin, String confirm);

	public static class CValidatePinResult
	{
		public List<CRuleResult> arResult = new ArrayList<CRuleResult>();

		public void add(boolean passed, String ruleText)
		{
			CRuleResult item = new CRuleResult();
			item.szMsg = (passed ? "OK" : "FAILED") + "$$$" + ruleText + "$$$";
			arResult.add(item);
		}
	}

	public static class CRuleResult
	{
		public String szMsg;
	}
}
