/*
 * Runs the window's card jobs through its fields and dialogs: initialization, PIN and PUC change,
 * unblock, and admin key change. After each job the test opens the card directly through
 * ReaderCard to check the result on the card. One window serves the whole class, and later jobs
 * rely on state the earlier ones leave, such as the admin key diversified at initialization and
 * the PIN values set in order 2.
 */
package com.obvetec.cms.keytool;

import static com.obvetec.cms.keytool.SwingDriver.click;
import static com.obvetec.cms.keytool.SwingDriver.closeView;
import static com.obvetec.cms.keytool.SwingDriver.find;
import static com.obvetec.cms.keytool.SwingDriver.onEdt;
import static com.obvetec.cms.keytool.SwingDriver.openView;
import static com.obvetec.cms.keytool.SwingDriver.press;
import static com.obvetec.cms.keytool.SwingDriver.texts;
import static com.obvetec.cms.keytool.SwingDriver.waitForCardRead;
import static com.obvetec.cms.keytool.SwingDriver.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvetec.cards.IMinidriverCard;
import com.obvetec.cards.PIN_ID;
import com.obvetec.cards.ReaderCard;
import com.obvetec.cms.keytool.sc_sed.card.ScSedCardFactory;
import com.obvetec.cms.keytool.sc_sed.card.ScSedCompatCard;
import com.obvetec.cms.keytool.sc_sed.card.p11.OwnerData;
import com.obvetec.cms.keytool.sc_sed.util.CardHelper;
import com.obvetec.util.Conversions;

import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The jobs run in order on one stand-in card: the window's first card read offers initialization.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CardJobsTest
{
	/**
	 * Both keys are 48 hex digits, which is 24 bytes.
	 */
	private static final String DEFAULT_KEY = "000000000000000000000000000000000000000000000000";
	private static final String NEW_KEY = "112233445566778899AABBCCDDEEFF001122334455667788";
	/**
	 * Shared by all ordered tests, so the window keeps its state from one job to the next.
	 */
	private static KeyToolView view;

	@BeforeAll
	static void openWindow() throws Exception
	{
		view = openView();
	}

	@AfterAll
	static void closeWindow() throws Exception
	{
		closeView(view);
	}

	// types into a named field as a user would: the text, then a key release to the field's
	// listeners (a dispatched key event goes to the focus owner, which a test window may lack)
	private static void type(Container c, String name, String text) throws Exception
	{
		onEdt(() -> {
			JTextComponent field = (JTextComponent) find(c, name);
			field.setText(text);
			KeyEvent release = new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_0, KeyEvent.CHAR_UNDEFINED);
			for (KeyListener listener : field.getKeyListeners())
				listener.keyReleased(release);
			return null;
		});
	}

	/**
	 * Polls for up to 15 s, then asserts, so a dialog that never closes fails the test instead of
	 * hanging it.
	 */
	private static void waitClosed(JDialog dialog) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (onEdt(() -> dialog.isShowing()) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertFalse(onEdt(() -> dialog.isShowing()));
	}

	// the text of the message dialog with this title, closed with its only button
	private static String message(String title) throws Exception
	{
		JDialog dialog = waitForDialog(title);
		// The text is collected before the button is pressed, while the dialog is still showing.
		String text = texts(dialog).toString();
		press(dialog, "");
		waitClosed(dialog);
		return text;
	}

	@Test
	@Order(1)
	void initializeWritesOwnerDataAndDiversifiesTheAdminKey() throws Exception
	{
		JDialog init = waitForDialog("Card Initialization");
		type(init, "userNameTextField", "Alice Smith");
		type(init, "organizationTextField", "Obvetec");
		// With the department still empty, Initialize only reports the empty fields and leaves the
		// dialog open, so the same dialog is filled further.
		press(init, "Initialize");
		assertTrue(message("SCSED 1.1").contains("Some fileds are empty"));

		type(init, "departmentTextField", "Security");
		onEdt(() -> {
			((AbstractButton) find(init, "changePinCheckBox")).setSelected(true);
			return null;
		});
		press(init, "Initialize");
		JDialog pinDialog = waitForDialog("SCSED 1.1");
		type(pinDialog, "pinPasswordField", "0000");
		press(pinDialog, "OK");
		waitClosed(init);
		// The window rereads the card after initialization, and that read must finish before the
		// card is opened here.
		waitForCardRead(view);

		IMinidriverCard card = ReaderCard.open();
		try
		{
			ScSedCompatCard scCard = ScSedCardFactory.getInstance().createCard(card);
			assertTrue(scCard.isInitialized());
			OwnerData owner = scCard.getOwnerData();
			// The owner data is read back in the order user, department, organization.
			assertEquals(List.of("Alice Smith", "Security", "Obvetec"),
					List.of(owner.getUserName(), owner.getDepartmentName(), owner.getOrganizationName()));
			assertEquals(1, card.getCardProperty(16, new PIN_ID(1)));
			// Logging in with the key computed from the card's CSN proves that initialization
			// diversified the admin key.
			scCard.LoginAdminKey(CardHelper.calculateNewAdminKey(card.get_CSN_CSN()));
		}
		finally
		{
			card.close(true);
		}
	}

	@Test
	@Order(2)
	void changePinAndPucWithTheLivePolicyCheck() throws Exception
	{
		type(view.USeriesPanel(), "oldPinField", "0000");
		type(view.USeriesPanel(), "newPinField", "12ab");
		type(view.USeriesPanel(), "confirmPinField", "12ab");
		String policy = onEdt(() -> ((JTextComponent) find(view.USeriesPanel(), "pinPolicyPane")).getText());
		// 12ab breaks the card policy, so the policy pane shows red and the submit button stays
		// hidden.
		assertTrue(policy.contains("red"), policy);
		assertFalse(onEdt(() -> view.PinSubmitBtn.isVisible()));

		type(view.USeriesPanel(), "newPinField", "1234");
		type(view.USeriesPanel(), "confirmPinField", "1234");
		assertTrue(onEdt(() -> view.PinSubmitBtn.isVisible()));
		click(view.USeriesPanel(), "PinSubmitBtn");
		assertTrue(message("SCSED 1.1").contains(MessageDialogs.T2_PASSCODE_CHANGED));

		// the PUC is the second name in the list
		onEdt(() -> {
			((JComboBox<?>) find(view.USeriesPanel(), "pinNameComboBox")).setSelectedIndex(1);
			return null;
		});
		assertTrue(onEdt(() -> view.getText(12)).startsWith("PUC"));
		// This assumes the PUC is still 12345678 when the test starts.
		type(view.USeriesPanel(), "oldPinField", "12345678");
		type(view.USeriesPanel(), "newPinField", "87654321");
		type(view.USeriesPanel(), "confirmPinField", "87654321");
		click(view.USeriesPanel(), "PinSubmitBtn");
		assertTrue(message("SCSED 1.1").contains(MessageDialogs.T2_PASSCODE_CHANGED));

		IMinidriverCard card = ReaderCard.open();
		try
		{
			// Both logins on a freshly opened card prove that the two changes were written to the
			// card.
			card.LoginUser("1234".getBytes());
			card.LoginRole(new PIN_ID(3), "87654321".getBytes());
		}
		finally
		{
			card.close(true);
		}
	}

	@Test
	@Order(3)
	void unblockGivesABlockedPinANewValue() throws Exception
	{
		IMinidriverCard card = ReaderCard.open();
		try
		{
			// The card is closed again before the window's unblock job runs.
			ReaderCard.blockUserPin(card);
		}
		finally
		{
			card.close(true);
		}

		click(view.USeriesPanel(), "unblockBtn");
		JDialog dialog = waitForDialog("SCSED 1.1");
		type(dialog, "newjPasswordField", "2468");
		type(dialog, "confirmjPasswordField", "2468");
		press(dialog, "Unblock");
		waitClosed(dialog);
		assertTrue(message("SCSED 1.1").contains(MessageDialogs.T3_PASSCODE_UNBLOCKED));

		card = ReaderCard.open();
		try
		{
			card.LoginUser("2468".getBytes());
			// A successful login after the unblock shows the counter back at 3.
			assertEquals(3, card.getUserTriesLeft());
		}
		finally
		{
			card.close(true);
		}
	}

	@Test
	@Order(4)
	void changeAdminKeyReportsTriesLeftThenChangesIt() throws Exception
	{
		// after initialization the card holds its diversified key, so the default key is wrong
		type(view.USeriesPanel(), "oldAdminKeyField", DEFAULT_KEY);
		type(view.USeriesPanel(), "newAdminKeyField", NEW_KEY);
		type(view.USeriesPanel(), "confirmAdminKeyField", NEW_KEY);
		click(view.USeriesPanel(), "adminKeySubmitBtn");
		String text = message("vSEC:CMS® U2.3");
		assertTrue(text.contains(MessageDialogs.SC_WRONG_ADMIN_KEY_MESSAGE), text);
		// One wrong try lowers the admin counter from 5 to 4, which the message reports.
		assertTrue(text.contains(MessageDialogs.SC_ADMIN_KEY_COUNTER_MESSAGE_1 + " 4."), text);

		IMinidriverCard card = ReaderCard.open();
		// The key is computed from the card's CSN and the card is closed before the window uses
		// it.
		String diversified = Conversions.byteArrayToHexString(CardHelper.calculateNewAdminKey(card.get_CSN_CSN()));
		card.close(true);
		// Only the old key is retyped; the new and confirm fields still hold NEW_KEY.
		type(view.USeriesPanel(), "oldAdminKeyField", diversified);
		click(view.USeriesPanel(), "adminKeySubmitBtn");
		assertTrue(message("vSEC:CMS® U2.3").contains(MessageDialogs.T1_KEY_CHANGED));
		assertEquals("", onEdt(() -> view.getText(1)));

		card = ReaderCard.open();
		try
		{
			ScSedCardFactory.getInstance().createCard(card).LoginAdminKey(Conversions.hexStringToByteArray(NEW_KEY));
			// After the successful login with the new key, the counter is back at 5.
			assertEquals(5, card.getAdminTriesLeft());
		}
		finally
		{
			card.close(true);
		}
	}
}
