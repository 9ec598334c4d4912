package com.obvetec.cms.keytool.sc_sed.card;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvetec.cards.ReaderCard;
import com.obvetec.cms.keytool.sc_sed.card.p11.DefaultOwnerData;

import org.junit.jupiter.api.Test;

// The reset job (licensed in the window) run on the card itself, behind the licence check.
class CardResetTest
{
	@Test
	void resetReturnsAnInitializedCardToItsDefaults() throws Exception
	{
		ScSedCompatCard card = ScSedCardFactory.getInstance().createCard(ReaderCard.open());
		try
		{
			// As InitializeDialog does it, then a PIN of the user's own and single sign-on on.
			card.LoginUser(ScSedCompatCard.DEFAULT_USER_PIN);
			card.LoginAdminKey(ScSedCompatCard.DEFAULT_ADMIN_KEY);
			card.deversifyAdminKey();
			card.initOwnerData(new DefaultOwnerData("Ann", "Keys", "Example Org"));
			card.changeUserPin(ScSedCompatCard.DEFAULT_USER_PIN, "4711".getBytes());
			card.setSSOSetting(true);
			card.setSSOTimeout(300);
			assertTrue(card.isInitialized());

			card.reset("4711".getBytes());

			assertFalse(card.isInitialized());
			assertFalse(card.getSSOSetting());
			assertFalse(card.getSSOTimeoutSetting());
			// Each login throws unless the card holds the default again.
			card.LoginAdminKey(ScSedCompatCard.DEFAULT_ADMIN_KEY);
			card.LoginUser(ScSedCompatCard.DEFAULT_USER_PIN);
		}
		finally
		{
			card.close(true);
		}
	}

	@Test
	void resetAlsoRevertsACardNeverInitialized() throws Exception
	{
		ScSedCompatCard card = ScSedCardFactory.getInstance().createCard(ReaderCard.open());
		try
		{
			// As InitializeDialog's Later does it: the admin key diversified, no owner data.
			card.LoginAdminKey(ScSedCompatCard.DEFAULT_ADMIN_KEY);
			card.deversifyAdminKey();

			card.reset(ScSedCompatCard.DEFAULT_USER_PIN);

			card.LoginAdminKey(ScSedCompatCard.DEFAULT_ADMIN_KEY);
		}
		finally
		{
			card.close(true);
		}
	}
}
