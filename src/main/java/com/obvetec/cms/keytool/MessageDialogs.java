/*
 * The texts of the key tool's message dialogs. Callers put them after "<html><b>" and may join
 * several of them with "<br>", so they are plain sentences without markup.
 */
package com.obvetec.cms.keytool;

/**
 * Holds only constant message texts, read as MessageDialogs fields; an instance made through the
 * public constructor carries no state.
 */
public class MessageDialogs
{
	// Change admin key tab
	public static final String T1_KEY_CHANGED = "The admin key has been changed.";
	/**
	 * 48 hex digits give 24 bytes at two digits a byte, the length of the admin key CardHelper
	 * derives and of a three-key triple-DES key.
	 */
	public static final String T1_ADMIN_KEY_LENGTH_NOT_CORRECT = "The current admin key must have 48 hexadecimal characters.";
	/**
	 * Held to the same 48-digit length as the current key.
	 */
	public static final String T1_NEW_ADMIN_KEY_LENGTH_NOT_CORRECT = "The new admin key must have 48 hexadecimal characters.";
	public static final String T1_NEW_ADMIN_KEY_NOT_MATCH = "The new admin key and its confirmation do not match.";
	public static final String T1_CARD_IS_OT_CARD = "This is an operator card. Its admin key cannot be changed here.";

	// Change PIN tab
	public static final String T2_PASSCODE_CHANGED = "The PIN has been changed.";
	public static final String T2_OLD_PASSCODE_NOT_PROVIDED = "Please enter the current PIN.";
	public static final String NEW_AND_CONFIRM_PIN_EMPTY = "Please enter the new PIN and confirm it.";

	// Unblock PIN tab
	public static final String T3_PASSCODE_UNBLOCKED = "The PIN has been unblocked.";

	// Card and PIN state
	public static final String NO_SMART_CARD_ATTACHED = "No smart card is attached. Please insert a card.";
	/**
	 * Ends at the colon so the caller can append the number of tries left.
	 */
	public static final String PIN_IS_NOT_CORRECT = "The PIN is not correct. Tries left:";
	public static final String SC_IS_BLOCKED = "The PIN is blocked.";
	/**
	 * The unblock page shows this when the card reports no admin tries left, zero or below.
	 */
	public static final String SC_BLOCKED_MESSAGE = "The card is blocked.";
	public static final String SC_WRONG_PASSCODE_MESSAGE = "The PIN is wrong.";
	public static final String SC_PIN_TRIES_COUNTER_MESSAGE = "Tries left:";
	/**
	 * Shown while admin tries remain; the unblock page follows it with a line break and the
	 * counter text below.
	 */
	public static final String SC_WRONG_ADMIN_KEY_MESSAGE = "The admin key is wrong.";
	/**
	 * The unblock page appends a space, the count and a full stop, e.g. 2 tries give "Tries left
	 * before the card is blocked: 2."
	 */
	public static final String SC_ADMIN_KEY_COUNTER_MESSAGE_1 = "Tries left before the card is blocked:";
	public static final String SC_ADMIN_KEY_COUNTER_MESSAGE_2 = "Please check the admin key.";

	// Certificates tab
	public static final String COPIED_CERT_TO_FILE = "The certificate has been written to";
	public static final String NO_CERT_SELECTED = "Please select a certificate.";
	public static final String CERT_IMPORTED = "The certificate has been imported.";
	public static final String CERT_FILE_NOT_READ = "The file could not be read. Check the file and its password.";
	public static final String CERT_IMPORT_FAILED = "The certificate could not be imported.";

	// Licensed card functions
	public static final String LICENSE_REFUSED = "The licence could not be verified or is not for this computer. The tool runs without licensed features.";
	public static final String CARD_SETTINGS_CHANGED = "The card settings have been changed.";
	public static final String CARD_SETTINGS_FAILED = "The card settings could not be changed.";
	public static final String TIMEOUT_NOT_A_NUMBER = "The timeout must be a whole number of seconds.";
	public static final String CARD_RESET = "The card has been reset.";
	public static final String CARD_RESET_FAILED = "The card could not be reset.";

	/**
	 * Nothing to set up, since every member is static.
	 */
	public MessageDialogs()
	{
	}
}
