/*
 * The key tool's main window. It watches the card readers through the application's CardList and
 * lists the readers that hold a supported card; the chosen reader goes to every tab panel. A card
 * that is not initialized gets InitializeDialog when its reader is chosen. The tabs (change admin
 * key, change PIN, unblock PIN, certificates, about) read their input through getText, and each
 * is left out when its system property is set. Under a verified licence the licence's settings
 * decide the features, including card information, card settings, card reset and the customer
 * logo, which are off without one.
 */
package com.obvetec.cms.keytool;

import com.obvetec.cards.CardFactory;
import com.obvetec.cards.IMinidriverCard;
import com.obvetec.cards.MDCardKeyContainer;
import com.obvetec.cards.MDCardKeyContainers;
import com.obvetec.cards.MDCardRootSubCerts;
import com.obvetec.cards.Minidriver_CardMod;
import com.obvetec.cards.PIN_ID;
import com.obvetec.cms.keytool.sc_sed.card.ScSedCardFactory;
import com.obvetec.cms.keytool.sc_sed.card.ScSedCompatCard;
import com.obvetec.cms.keytool.sc_sed.card.p11.OwnerData;
import com.obvetec.cms.keytool.sc_sed.license.License;
import com.obvetec.cms.keytool.sc_sed.license.LicenseLoader;
import com.obvetec.cms.keytool.sc_sed.license.LicenseManager;
import com.obvetec.cms.keytool.sc_sed.ui.InitializeDialog;
import com.obvetec.cms.keytool.sc_sed.util.Base64Worker;
import com.obvetec.cms.keytool.sc_sed.util.CardHelper;
import com.obvetec.logging.ILogger;
import com.obvetec.pcsc.BasicPCSC;
import com.obvetec.pcsc.CardList;
import com.obvetec.util.BundleStringResource;
import com.obvetec.util.Conversions;
import com.obvetec.util.IStringResource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.application.FrameView;

/**
 * Implements Observer so the CardList watched from the constructor can call update; every card
 * action opens a new driver through openCard and closes it with closeCard in a finally block, so
 * no card connection is held between actions.
 */
public class KeyToolView extends FrameView implements Observer
{
	/**
	 * Indexes into the array getFeatures returns.
	 */
	public static final int FEATURE_CHANGE_PIN = 0;
	public static final int FEATURE_UNBLOCK = 1;
	public static final int FEATURE_CERTIFICATES = 2;
	public static final int FEATURE_INFORMATION = 3;
	public static final int FEATURE_CARD_INFORMATION = 4;
	public static final int FEATURE_CARD_SETTINGS = 5;
	public static final int FEATURE_RESET = 6;
	/**
	 * Off without a licence, like the card information, card settings and reset features;
	 * getFeatures fills one boolean per constant, eight in all.
	 */
	public static final int FEATURE_CUSTOMER_LOGO = 7;

	public KeyToolApp app = null;
	/**
	 * True while a help window is open, so only one is opened at a time.
	 */
	public static boolean isHelpDialogActive = false;
	/**
	 * Hidden at start and by resetPinPage; OnPinFieldKeyReleased shows it only when every policy
	 * rule of the new entries passed.
	 */
	public JButton PinSubmitBtn = null;

	private ILogger m_log = null;
	/**
	 * Handed to the tab panels and CardFactory; the same bundle is opened again below as a plain
	 * ResourceBundle for this view's labels and messages.
	 */
	private IStringResource m_resource = new BundleStringResource("com/obvetec/cms/keytool/Bundle");
	private ResourceBundle bundle = ResourceBundle.getBundle("com/obvetec/cms/keytool/Bundle");

	/**
	 * The licence's settings in the order getFeatures reads them, null without a verified licence.
	 */
	private String[] m_licenseSettings = null;
	/**
	 * Set while the refusal of a licence is still to be shown; the readers wait for it.
	 */
	private boolean m_licenseRefused = false;
	/**
	 * Set once in the constructor, before initComponents reads it to hide buttons, labels and
	 * tabs; nothing changes it afterwards.
	 */
	private boolean[] m_features = null;

	/**
	 * Null while no reader is chosen; openCard then returns null, so each card action does
	 * nothing.
	 */
	private String m_currentReader = null;
	/**
	 * The readers last put into the combo box; refreshReaderList replaces the model only when the
	 * new list differs from this one.
	 */
	private List<String> m_readers = new ArrayList<String>();
	/**
	 * True while the view itself changes the combo box, so its action listener ignores the events
	 * those changes fire.
	 */
	private boolean m_updatingReaders = false;
	/**
	 * Kept in step with certListModel: addCertificate appends to both and loadCard clears both, so
	 * a row index of the list is also an index here.
	 */
	private List<X509Certificate> m_certificates = new ArrayList<X509Certificate>();

	private JPanel mainPanel;
	private JComboBox readerComboBox;
	private JTabbedPane tabbedPane;
	private JButton cardSettingsButton;
	private JButton resetCardButton;
	private JLabel customerLogoLabel;

	private TabPanelChangeAdminKey adminKeyPanel;
	private TabPanelChangeUserPin changePinPanel;
	private TabPanelUnblockUserPin unblockPanel;
	private ITabPanel certificatePanel;
	private TabPanelAbout aboutPanel;
	private ITabPanel[] tabPanels;

	private JPasswordField oldAdminKeyField;
	private JPasswordField newAdminKeyField;
	private JPasswordField confirmAdminKeyField;
	private JPasswordField oldPinField;
	private JPasswordField newPinField;
	private JPasswordField confirmPinField;
	private JComboBox pinNameComboBox;
	private JEditorPane pinPolicyPane;
	private DefaultListModel certListModel;
	private JList certList;
	private JLabel cardInfoLabel;

	public KeyToolView(KeyToolApp app, ILogger log)
	{
		super(app);
		this.app = app;
		m_log = log;

		// Order matters: the licence is loaded before getFeatures runs, and both before
		// initComponents, which reads m_features and the logo setting.
		loadLicense();
		m_features = getFeatures(m_licenseSettings);
		initComponents();
		setComponent(mainPanel);

		// Without a CardList no reader is ever listed and the page stays empty.
		CardList cardList = app.getCardList();
		if (cardList != null)
		{
			cardList.addObserver(this);
			cardList.startWatching();
		}

		// Runs once the window is up, so the dialogs have a parent on screen.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// A refresh arriving through update before this runs returns early while
				// m_licenseRefused is set, so the refusal dialog comes before any reader is
				// chosen.
				if (m_licenseRefused)
				{
					MessageDialogError error = new MessageDialogError(getFrame(), KeyToolApp.VSEC_VERSION_NAME, true);
					error.displayErrorDialog(error, "<html><b>" + MessageDialogs.LICENSE_REFUSED);
					m_licenseRefused = false;
				}
				refreshReaderList();
			}
		});
	}

	/**
	 * Maps the licence's settings to the features. settings holds, in this order, changepin,
	 * unblock, certificates, information, cardinformation, cardsettings, reset, customerlogo and
	 * customerlogohash, or is null when no licence was verified. Without a licence the change PIN,
	 * unblock, certificates and about features are on and the others off; with one each feature
	 * is on when its setting reads enable, and the customer logo when the SHA-256 of its decoded
	 * bytes, in hex, equals customerlogohash.
	 */
	public static boolean[] getFeatures(String[] settings)
	{
		// One entry per FEATURE_ constant, all starting false.
		boolean[] features = new boolean[8];
		if (settings == null)
		{
			features[FEATURE_CHANGE_PIN] = true;
			features[FEATURE_UNBLOCK] = true;
			features[FEATURE_CERTIFICATES] = true;
			features[FEATURE_INFORMATION] = true;
			return features;
		}
		// Settings 0 to 6 are compared exactly and with case, so "Enable" or a null setting turns
		// the feature off; e.g. {enable, disable, enable, ...} gives change PIN on, unblock off,
		// certificates on.
		for (int i = FEATURE_CHANGE_PIN; i <= FEATURE_RESET; i++)
			features[i] = "enable".equals(settings[i]);
		try
		{
			// A null setting, a hash that differs, or any exception from decoding or hashing
			// leaves the logo off; the stored hash is trimmed and compared without case.
			byte[] logo = Base64Worker.decode(settings[7].toCharArray());
			String hash = Conversions.byteArrayToHexString(MessageDigest.getInstance("SHA-256").digest(logo));
			features[FEATURE_CUSTOMER_LOGO] = hash.equalsIgnoreCase(settings[8].trim());
		}
		catch (Exception e)
		{
			features[FEATURE_CUSTOMER_LOGO] = false;
		}
		return features;
	}

	/**
	 * With -l DIR the licence is loaded and verified once; a licence that fails either check is
	 * refused and the tool runs unlicensed.
	 */
	private void loadLicense()
	{
		// Without the licence option m_licenseSettings stays null, so the tool runs with the
		// unlicensed defaults and no refusal is shown.
		if (KeyToolApp.cliCommand == null || !KeyToolApp.cliCommand.isLicenseAvailable())
			return;
		try
		{
			LicenseLoader loader = new LicenseLoader(KeyToolApp.cliCommand.getParams());
			License license = loader.loadLicense();
			if (!LicenseManager.getInstance().verifyLicense(license))
				throw new Exception("the licence is for another computer");
			// The order must match getFeatures: entries 0 to 6 are the FEATURE_ constants, 7 the
			// logo data Base64Worker decodes, 8 the SHA-256 of those bytes in hex.
			m_licenseSettings = new String[] { loader.getChangePinSetting(), loader.getUnblock(), loader.getCertSetting(),
				loader.getInformation(), loader.getCardInformation(), loader.getCardSetting(), loader.getReset(),
				loader.getCustomerLogo(), loader.getCustomerLogoHash() };
		}
		catch (Throwable t)
		{
			// Throwable is caught, so errors as well as exceptions from loading or verifying end
			// here as a refusal, and the view is still built.
			KeyToolApp.WriteDebugLog("Licence refused: " + t);
			m_licenseSettings = null;
			m_licenseRefused = true;
		}
	}

	private static boolean isFlagSet(String name)
	{
		// A property set to an empty string counts as unset; any other value, even "false", leaves
		// its tab out.
		String value = System.getProperty(name);
		return value != null && value.length() > 0;
	}

	/**
	 * The main panel, which the application frame shows and USeriesApplet embeds.
	 */
	public JPanel USeriesPanel()
	{
		return mainPanel;
	}

	/**
	 * Text of an input field: 1 to 3 the current, new and repeated admin key, 4 to 6 the current,
	 * new and repeated PIN, 12 the chosen PIN name.
	 */
	public String getText(int i)
	{
		// Numbers 7 to 11 and any other unknown number give an empty string, as does 12 when no
		// PIN name is chosen.
		switch (i)
		{
			case 1: return new String(oldAdminKeyField.getPassword());
			case 2: return new String(newAdminKeyField.getPassword());
			case 3: return new String(confirmAdminKeyField.getPassword());
			case 4: return new String(oldPinField.getPassword());
			case 5: return new String(newPinField.getPassword());
			case 6: return new String(confirmPinField.getPassword());
			case 12: return (pinNameComboBox.getSelectedItem() == null) ? "" : pinNameComboBox.getSelectedItem().toString();
			default: return "";
		}
	}

	public void resetText(int i)
	{
		switch (i)
		{
			case 1: oldAdminKeyField.setText(""); break;
			case 2: newAdminKeyField.setText(""); break;
			case 3: confirmAdminKeyField.setText(""); break;
			case 4: oldPinField.setText(""); break;
			// Clearing the new or repeated PIN also clears the policy rows, which describe those
			// two fields.
			case 5: newPinField.setText(""); pinPolicyPane.setText(""); break;
			case 6: confirmPinField.setText(""); pinPolicyPane.setText(""); break;
			case 12:
				// An empty combo box is left alone, as setSelectedIndex(0) throws on it.
				if (pinNameComboBox.getItemCount() > 0)
					pinNameComboBox.setSelectedIndex(0);
				break;
			default: break;
		}
	}

	/**
	 * Index of the chosen PIN name; the container PIN roles come first, in the card's order.
	 */
	public int getSelectedCardPIN()
	{
		// -1 when no name is chosen, e.g. before a card is read or after loadCard emptied the
		// model.
		return pinNameComboBox.getSelectedIndex();
	}

	@Override
	public void update(Observable o, Object arg)
	{
		// invokeLater moves the refresh onto the Swing event thread whatever thread notifies,
		// since refreshReaderList changes the combo box and the tabs.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				refreshReaderList();
			}
		});
	}

	/**
	 * Lists the readers holding a supported card; keeps the chosen one while it stays, else
	 * chooses the first.
	 */
	private void refreshReaderList()
	{
		CardList cardList = app.getCardList();
		if (cardList == null || m_licenseRefused)
			return;

		List<String> readers = new ArrayList<String>();
		// Reader names are read by index 0 to cnt - 1 and keep that order in the combo box.
		int cnt = cardList.GetAvailableCardsCnt(null);
		for (int i = 0; i < cnt; i++)
			readers.add(cardList.GetCardReaderName(i, null));

		// List equality compares names in order, so the same readers in another order also rebuild
		// the model.
		if (!readers.equals(m_readers))
		{
			m_readers = readers;
			// setModel and setSelectedItem can fire the combo's action event; the flag makes its
			// listener ignore them, and OnReaderSelected is called below only when the choice
			// really changed.
			m_updatingReaders = true;
			readerComboBox.setModel(new DefaultComboBoxModel(readers.toArray()));
			m_updatingReaders = false;
		}

		// Keeps the current reader while it is still listed, else takes the first, or null when
		// none is left; e.g. current "R2" with readers [R1, R3] gives "R1".
		String reader = readers.contains(m_currentReader) ? m_currentReader : (readers.isEmpty() ? null : readers.get(0));
		m_updatingReaders = true;
		readerComboBox.setSelectedItem(reader);
		m_updatingReaders = false;
		// Null-aware comparison: a change of reader, or losing the last reader (reader null,
		// current not), calls OnReaderSelected, which then clears the page as openCard finds no
		// reader; null to null does nothing.
		if (reader == null ? m_currentReader != null : !reader.equals(m_currentReader))
			OnReaderSelected(reader);
	}

	private void OnReaderSelected(String reader)
	{
		// Set before the panels are told and the card is read, because openCard reads this field.
		m_currentReader = reader;
		for (int i = 0; i < tabPanels.length; i++)
			tabPanels[i].OnReaderSelectionChanged(reader);
		loadCard(true);
	}

	/**
	 * The PIN page keeps its card driver and policy in static flags; they are cleared whenever
	 * the reader connection or the chosen PIN changes, so the page reads them again.
	 */
	private void resetPinPage()
	{
		// These fields are static, so this clears them for every TabPanelChangeUserPin instance,
		// not only changePinPanel.
		TabPanelChangeUserPin.CardInstance = false;
		TabPanelChangeUserPin.PIN_PUC_POLICY_READ = false;
		pinPolicyPane.setText("");
		PinSubmitBtn.setVisible(false);
	}

	private IMinidriverCard openCard()
	{
		// Null when no reader is chosen, there is no CardList, the list has no PC/SC connection
		// for the reader, or CardFactory cannot identify the card; callers treat each case as
		// nothing to do.
		if (m_currentReader == null || app.getCardList() == null)
			return null;
		BasicPCSC pcsc = app.getCardList().GetCardPcsc(m_currentReader);
		if (pcsc == null)
			return null;
		// Each call builds a new driver, which the caller hands to closeCard when done.
		return CardFactory.createInstance(pcsc, m_resource, m_log);
	}

	private void closeCard(IMinidriverCard card)
	{
		// close gets true for its resetCard parameter; the PIN page is reset even for a null card,
		// so its cached state never outlives a card action.
		if (card != null)
			card.close(true);
		resetPinPage();
	}

	/**
	 * Reads the card in the chosen reader: offers initialization when asked and the card is not
	 * initialized, then fills the PIN names, the certificate list and the card information.
	 */
	private void loadCard(boolean offerInitialization)
	{
		// Everything is cleared first, so a missing card or a failed read never leaves the
		// previous card's names, certificates or information on screen.
		pinNameComboBox.setModel(new DefaultComboBoxModel());
		unblockPanel.ArrayOfCardPINs = new String[0];
		certListModel.clear();
		m_certificates.clear();
		cardInfoLabel.setText("");

		IMinidriverCard card = null;
		try
		{
			card = openCard();
			if (card == null)
				return;
			// A null scCard means initialization is not offered and the rest is read from the
			// driver alone.
			ScSedCompatCard scCard = ScSedCardFactory.getInstance().createCard(card);
			if (offerInitialization && scCard != null && !scCard.isInitialized())
			{
				// Cancel ends the program through the dialog itself; USeriesApplet leaves its
				// host's JVM running and goes on without the card's data.
				InitializeDialog dialog = new InitializeDialog(getFrame(), scCard, m_currentReader, !USeriesApplet.isApplet);
				dialog.setVisible(true);
				// A cancelled dialog skips filling the page; the finally block still closes the
				// card.
				if (dialog.isCancelPressed())
					return;
			}
			fillPinNames(card);
			// Certificates are read only when the certificate tab was added, so a tab left out
			// costs no card reads.
			if (indexOfTab(certificatePanel) >= 0)
				fillCertificates(card);
			if (m_features[FEATURE_CARD_INFORMATION])
				fillCardInformation(card, scCard);
		}
		catch (Exception e)
		{
			// Only the message is logged; whatever was filled before the failure stays shown.
			KeyToolApp.WriteDebugLog("Problem reading the card: " + e.getMessage());
		}
		finally
		{
			closeCard(card);
		}
	}

	private void fillPinNames(IMinidriverCard card) throws Exception
	{
		List<String> names = new ArrayList<String>();
		// The combo box lists the container PIN roles, lowest first, then the roles that can
		// unblock them.
		Minidriver_CardMod.PIN_SET pinList = card.getCardContainerPinList(true);
		PIN_ID[] roles = pinList.getRoles();
		for (int i = 0; i < roles.length; i++)
			names.add(Minidriver_CardMod.getPinName(card, roles[i], pinList));
		// Taken before the unblock roles are appended, so the unblock tab gets the container PIN
		// names only; e.g. container roles {1, 3} unblocked by {5} give the tab two names and the
		// combo box three.
		unblockPanel.ArrayOfCardPINs = names.toArray(new String[names.size()]);

		Minidriver_CardMod.PIN_SET unblockList = card.getUnblockPinList(pinList);
		PIN_ID[] unblockRoles = unblockList.getRoles();
		for (int i = 0; i < unblockRoles.length; i++)
			names.add(Minidriver_CardMod.getPinName(card, unblockRoles[i], unblockList));
		pinNameComboBox.setModel(new DefaultComboBoxModel(names.toArray()));
	}

	/**
	 * Lists the root and sub-CA certificates of mscp\msroots, then the certificate of each key
	 * container.
	 */
	private void fillCertificates(IMinidriverCard card) throws Exception
	{
		MDCardKeyContainers containers = new MDCardKeyContainers(card, m_log);
		MDCardRootSubCerts rootCerts = new MDCardRootSubCerts(card);
		// No msroots file gives an empty store and no root rows; data the factory cannot parse
		// throws and ends the listing.
		rootCerts.setData(containers.readRootCerts());
		for (int i = 0; i < rootCerts.getCertCount(); i++)
			addCertificate(rootCerts.getCertificate(i), bundle.getString("KeyToolView.rootCert.text"));

		long count = containers.GetContainerCount();
		for (int i = 0; i < count; i++)
		{
			// Key spec 1 (AT_KEYEXCHANGE) is tried first and 2 (AT_SIGNATURE) only when there is
			// no key-exchange certificate, so a container with both shows one row; each call reads
			// the container map again.
			MDCardKeyContainer container = containers.GetContainer(i, new MDCardKeyContainer(), 1);
			if (container.getCertificate() == null)
				container = containers.GetContainer(i, new MDCardKeyContainer(), 2);
			if (container.getCertificate() != null)
				addCertificate(container.getCertificate(), bundle.getString("KeyToolView.containerCert.text") + " " + i);
		}
	}

	private void addCertificate(X509Certificate cert, String kind)
	{
		m_certificates.add(cert);
		// The row shows the kind and the subject name in RFC 2253 form, as getName() returns it.
		certListModel.addElement(kind + ": " + cert.getSubjectX500Principal().getName());
	}

	private void fillCardInformation(IMinidriverCard card, ScSedCompatCard scCard)
	{
		StringBuilder info = new StringBuilder("<html><table>");
		addInfoRow(info, "KeyToolView.cardInfo.serial", card.get_CSN_CSN());
		addInfoRow(info, "KeyToolView.cardInfo.cardId", card.get_CSN_CARDID());
		// Two separate try blocks: missing owner data drops only the three owner rows, while a
		// failure in the second block drops the rows from that point on; the table is closed
		// either way.
		try
		{
			OwnerData owner = scCard.getOwnerData();
			addInfoRow(info, "KeyToolView.cardInfo.user", owner.getUserName());
			addInfoRow(info, "KeyToolView.cardInfo.department", owner.getDepartmentName());
			addInfoRow(info, "KeyToolView.cardInfo.organization", owner.getOrganizationName());
		}
		catch (Exception e)
		{
			// Not initialized: there is no owner data to show.
		}
		try
		{
			addInfoRow(info, "KeyToolView.cardInfo.keySizes", scCard.getSupportedKeyDescription());
			IMinidriverCard.CFreeSpaces spaces = card.getFreeSpaces();
			addInfoRow(info, "KeyToolView.cardInfo.freeSpace", String.valueOf(spaces.m_dwBytesAvaiable));
			// Containers are shown as free / maximum, e.g. "3 / 8".
			addInfoRow(info, "KeyToolView.cardInfo.containers", spaces.m_dwKeyContainerAvailable + " / " + spaces.m_dwMaxKeyContainers);
			// These are the user PIN's tries, whichever PIN is chosen on the PIN page.
			addInfoRow(info, "KeyToolView.cardInfo.pinTries", String.valueOf(card.getUserTriesLeft()));
		}
		catch (Exception e)
		{
			KeyToolApp.WriteDebugLog("Problem reading the card information: " + e.getMessage());
		}
		info.append("</table></html>");
		cardInfoLabel.setText(info.toString());
	}

	private void addInfoRow(StringBuilder info, String key, String value)
	{
		info.append("<tr><td>").append(bundle.getString(key)).append("</td><td>").append(value).append("</td></tr>");
	}

	/**
	 * Shows the policy rows of the new PIN as the user types; the submit button shows only when
	 * no rule failed.
	 */
	private void OnPinFieldKeyReleased()
	{
		// Runs on each key release in either PIN field, with the new and repeated PIN and the
		// chosen PIN's index.
		String policyInfo = changePinPanel.OnPerformCardActionUnblockPin("pinpolicycheck", getText(5), getText(6), getSelectedCardPIN());
		String failedRows = "";
		String okRows = "";
		// Splitting on runs of '$' turns "OK$$$Length$$$FAILED$$$Match$$$" into OK, Length,
		// FAILED, Match, and each tag is paired with the text after it.
		String[] recs = policyInfo.split("[$]+");
		for (int i = 0; i + 1 < recs.length; i++)
		{
			if (recs[i].equals("FAILED"))
				failedRows += "<tr><td><font color=\"red\">&#10006;</font> " + recs[i + 1] + "</td></tr>";
			else if (recs[i].equals("OK"))
				okRows += "<tr><td><font color=\"green\">&#10004;</font> " + recs[i + 1] + "</td></tr>";
		}
		// Failed rules are listed before passed ones.
		pinPolicyPane.setText("<html><body><table>" + failedRows + okRows + "</table></body></html>");
		PinSubmitBtn.setVisible(failedRows.length() == 0);
	}

	private void OnViewCertificate()
	{
		int index = certList.getSelectedIndex();
		// -1 when nothing is selected; the upper bound holds because m_certificates and the list
		// rows are filled together.
		if (index < 0 || index >= m_certificates.size())
		{
			MessageDialogError error = new MessageDialogError(getFrame(), KeyToolApp.VSEC_VERSION_NAME, true);
			error.displayErrorDialog(error, "<html><b>" + MessageDialogs.NO_CERT_SELECTED);
			return;
		}
		ViewCertificateDialog dialog = new ViewCertificateDialog(getFrame(), KeyToolApp.VSEC_VERSION_NAME, true);
		dialog.displayDialog(dialog, m_certificates.get(index));
	}

	/**
	 * Imports the file chosen in GetCertificateFromFile: a .p12 or .pfx becomes a new key
	 * container with its certificate, the certificates of any other file go to mscp\msroots.
	 */
	private void OnImportCertificate()
	{
		if (m_currentReader == null)
			return;
		MessageDialogError error = new MessageDialogError(getFrame(), KeyToolApp.VSEC_VERSION_NAME, true);
		MessageDialogSuccess success = new MessageDialogSuccess(getFrame(), KeyToolApp.VSEC_VERSION_NAME, true);

		GetCertificateFromFile fileDialog = new GetCertificateFromFile(getFrame(), KeyToolApp.VSEC_VERSION_NAME, true);
		fileDialog.displayDialog(fileDialog);
		// Nothing happens unless Import was pressed with a file chosen.
		if (!fileDialog.IMPORT_BUTTON_CLICKED || fileDialog.CERT_FILE_TO_IMPORT == null)
			return;

		String ext = Utils.getExtension(new File(fileDialog.CERT_FILE_TO_IMPORT));
		// Only the extension decides: .p12 and .pfx are read as PKCS#12 with CERT_PASSWORD, any
		// other file as one or more X.509 certificates.
		boolean pkcs12 = Utils.p12.equals(ext) || Utils.pfx.equals(ext);
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		RSAPrivateCrtKey key = null;
		try
		{
			InputStream in = new FileInputStream(fileDialog.CERT_FILE_TO_IMPORT);
			try
			{
				if (pkcs12)
				{
					KeyStore store = KeyStore.getInstance("PKCS12");
					char[] password = fileDialog.CERT_PASSWORD.toCharArray();
					store.load(in, password);
					// Stops at the first key entry; that key and its certificate are imported and
					// later key entries are ignored.
					for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements() && key == null; )
					{
						String alias = aliases.nextElement();
						if (store.isKeyEntry(alias))
						{
							// A key that is not an RSA CRT key fails the cast and is reported like
							// an unreadable file.
							key = (RSAPrivateCrtKey) store.getKey(alias, password);
							certs.add((X509Certificate) store.getCertificate(alias));
						}
					}
					if (key == null)
						throw new Exception("no key in the file");
				}
				else
				{
					for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in))
						certs.add((X509Certificate) cert);
					if (certs.isEmpty())
						throw new Exception("no certificate in the file");
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			KeyToolApp.WriteDebugLog("Problem reading " + fileDialog.CERT_FILE_TO_IMPORT + ": " + e.getMessage());
			error.displayErrorDialog(error, "<html><b>" + MessageDialogs.CERT_FILE_NOT_READ);
			return;
		}

		// The PIN is asked only after the file was read, so a bad file or password never touches
		// the card.
		String pin = askUserPin(bundle.getString("KeyToolView.importPin.text"));
		if (pin == null)
			return;

		IMinidriverCard card = null;
		try
		{
			card = openCard();
			if (card == null)
				return;
			// loginUser has already reported a refused PIN; returning here still runs the finally
			// block but skips loadCard below.
			if (!loginUser(card, pin, error))
				return;
			MDCardKeyContainers containers = new MDCardKeyContainers(card, m_log);
			if (pkcs12)
			{
				containers.AddContainer(key, certs.get(0));
			}
			else
			{
				ScSedCompatCard scCard = ScSedCardFactory.getInstance().createCard(card);
				// The admin key from CardHelper is logged in before the store is written; each
				// addRootSubCertificate writes the whole store again, so n certificates mean n
				// writes.
				scCard.LoginAdminKey(CardHelper.calculateNewAdminKey(scCard));
				MDCardRootSubCerts rootCerts = new MDCardRootSubCerts(scCard);
				rootCerts.setData(containers.readRootCerts());
				for (int i = 0; i < certs.size(); i++)
					rootCerts.addRootSubCertificate(certs.get(i));
			}
			// Closed and nulled before the success dialog, so the card is released while the
			// dialog is open and the finally block does not close it again.
			closeCard(card);
			card = null;
			success.displaySuccessDialog(success, "<html><b>" + MessageDialogs.CERT_IMPORTED);
		}
		catch (Exception e)
		{
			KeyToolApp.WriteDebugLog("Problem importing the certificate: " + e.getMessage());
			error.displayErrorDialog(error, "<html><b>" + MessageDialogs.CERT_IMPORT_FAILED + "<br>" + e.getMessage());
		}
		finally
		{
			closeCard(card);
		}
		// Reached after success or a caught failure; false, so rereading the list never offers
		// initialization.
		loadCard(false);
	}

	/**
	 * Asks the user PIN; null when the user gave none.
	 */
	private String askUserPin(String message)
	{
		PinDialog pinDialog = new PinDialog(getFrame(), KeyToolApp.VSEC_VERSION_NAME, true);
		pinDialog.messageContent.setText(message);
		pinDialog.displayDialog(pinDialog);
		// Cancel, no PIN or an empty PIN all give null, which callers take as giving up.
		if (pinDialog.CANCEL_BUTTON_CLICKED || pinDialog.PIN_PASSWORD == null || pinDialog.PIN_PASSWORD.length() == 0)
			return null;
		return pinDialog.PIN_PASSWORD;
	}

	/**
	 * Logs the user in; a refused PIN is reported with the tries left.
	 */
	private boolean loginUser(IMinidriverCard card, String pin, MessageDialogError error)
	{
		try
		{
			// getBytes encodes the PIN in the platform's default charset.
			card.LoginUser(pin.getBytes());
			return true;
		}
		catch (Exception e)
		{
			String errorMessage = "<br>";
			// If reading the tries fails as well, the dialog shows no reason.
			try
			{
				long nrTries = card.getUserTriesLeft();
				// Zero or fewer tries left is reported as blocked, else as a wrong PIN with the
				// count, e.g. 2 tries give the wrong-PIN text followed by the tries text and 2.
				if (nrTries <= 0)
					errorMessage += MessageDialogs.SC_BLOCKED_MESSAGE;
				else
					errorMessage += MessageDialogs.SC_WRONG_PASSCODE_MESSAGE + "<br>" + MessageDialogs.SC_PIN_TRIES_COUNTER_MESSAGE + " " + nrTries;
			}
			catch (Exception e2)
			{
			}
			error.displayErrorDialog(error, "<html><b>" + errorMessage);
			return false;
		}
	}

	/**
	 * Shows the card's single sign-on setting and timeout and writes the values the user
	 * confirms.
	 */
	private void OnCardSettings()
	{
		MessageDialogError error = new MessageDialogError(getFrame(), KeyToolApp.VSEC_VERSION_NAME, true);
		IMinidriverCard card = null;
		try
		{
			card = openCard();
			if (card == null)
				return;
			ScSedCompatCard scCard = ScSedCardFactory.getInstance().createCard(card);
			// The dialog starts from the card's current values; no PIN is asked and the page is
			// not read again afterwards.
			JCheckBox ssoCheckBox = new JCheckBox(bundle.getString("KeyToolView.ssoCheckBox.text"), scCard.getSSOSetting());
			JTextField timeoutField = new JTextField(scCard.getSSOTimeoutValue(), 8);
			Object[] content = { ssoCheckBox, new JLabel(bundle.getString("KeyToolView.ssoTimeoutLabel.text")), timeoutField };
			int answer = JOptionPane.showConfirmDialog(getFrame(), content, bundle.getString("KeyToolView.cardSettingsButton.text"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			if (answer != JOptionPane.OK_OPTION)
				return;

			int timeout;
			try
			{
				// A timeout that is not a whole number writes nothing, not even the single sign-on
				// choice.
				timeout = Integer.parseInt(timeoutField.getText().trim());
			}
			catch (NumberFormatException e)
			{
				error.displayErrorDialog(error, "<html><b>" + MessageDialogs.TIMEOUT_NOT_A_NUMBER);
				return;
			}
			// setSSOSetting runs first, so a failure in setSSOTimeout comes after it and is
			// reported as a failed change.
			scCard.setSSOSetting(ssoCheckBox.isSelected());
			scCard.setSSOTimeout(timeout);
			closeCard(card);
			card = null;
			MessageDialogSuccess success = new MessageDialogSuccess(getFrame(), KeyToolApp.VSEC_VERSION_NAME, true);
			success.displaySuccessDialog(success, "<html><b>" + MessageDialogs.CARD_SETTINGS_CHANGED);
		}
		catch (Exception e)
		{
			KeyToolApp.WriteDebugLog("Problem with the card settings: " + e.getMessage());
			error.displayErrorDialog(error, "<html><b>" + MessageDialogs.CARD_SETTINGS_FAILED + "<br>" + e.getMessage());
		}
		finally
		{
			closeCard(card);
		}
	}

	/**
	 * Resets the card after the user PIN is given, then reads it again, which offers its
	 * initialization.
	 */
	private void OnResetCard()
	{
		if (m_currentReader == null)
			return;
		MessageDialogError error = new MessageDialogError(getFrame(), KeyToolApp.VSEC_VERSION_NAME, true);
		String pin = askUserPin(bundle.getString("KeyToolView.resetPin.text"));
		if (pin == null)
			return;

		IMinidriverCard card = null;
		try
		{
			card = openCard();
			if (card == null)
				return;
			if (!loginUser(card, pin, error))
				return;
			// The user PIN is logged in first and then passed again to reset.
			ScSedCardFactory.getInstance().createCard(card).reset(pin.getBytes());
			closeCard(card);
			card = null;
			MessageDialogSuccess success = new MessageDialogSuccess(getFrame(), KeyToolApp.VSEC_VERSION_NAME, true);
			success.displaySuccessDialog(success, "<html><b>" + MessageDialogs.CARD_RESET);
		}
		catch (Exception e)
		{
			KeyToolApp.WriteDebugLog("Problem resetting the card: " + e.getMessage());
			error.displayErrorDialog(error, "<html><b>" + MessageDialogs.CARD_RESET_FAILED + "<br>" + e.getMessage());
		}
		finally
		{
			closeCard(card);
		}
		// Runs after success and after a caught failure, but not when a missing card or a refused
		// PIN returned early.
		loadCard(true);
	}

	private void OnHelp()
	{
		// A second press while the help window is open does nothing.
		if (isHelpDialogActive)
			return;
		isHelpDialogActive = true;
		try
		{
			// HelpDialog centres on its owner, which must be on screen: under USeriesApplet that is
			// the page's window, not the view's frame.
			HelpDialog helpDialog = new HelpDialog(JOptionPane.getFrameForComponent(mainPanel), true);
			helpDialog.displayHelpDialog(helpDialog);
		}
		finally
		{
			// Cleared once displayHelpDialog returns, even when it throws, so help can be opened
			// again.
			isHelpDialogActive = false;
		}
	}

	private void OnHtmlHelp()
	{
		if (isHelpDialogActive)
			return;
		// HtmlHelpBrowser clears the flag when its window closes.
		isHelpDialogActive = true;
		new HtmlHelpBrowser();
	}

	private int indexOfTab(JComponent panel)
	{
		// -1 when the panel's tab was left out.
		return tabbedPane.indexOfComponent(panel);
	}

	private JButton createButton(String key, ActionListener listener)
	{
		JButton button = new JButton(bundle.getString(key));
		button.addActionListener(listener);
		return button;
	}

	private static void addRow(JPanel panel, int row, JComponent label, JComponent field)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.insets = new Insets(4, 8, 4, 8);
		c.anchor = GridBagConstraints.WEST;
		// A row without a label leaves column 0 empty and keeps the field at its own width; with a
		// label the field fills its column.
		if (label != null)
		{
			c.gridx = 0;
			panel.add(label, c);
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		c.gridx = 1;
		// weightx gives column 1 all spare width, so fields stretch with the window.
		c.weightx = 1.0;
		panel.add(field, c);
	}

	/**
	 * Takes the free height under the last row, so the rows stay at the top.
	 */
	private static void addFiller(JPanel panel, int row)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.weighty = 1.0;
		panel.add(new JLabel(), c);
	}

	private JLabel label(String key)
	{
		return new JLabel(bundle.getString(key));
	}

	private void initComponents()
	{
		Color grey = new Color(160, 160, 160);

		mainPanel = new JPanel(new BorderLayout());
		mainPanel.setName("mainPanel");
		mainPanel.setBackground(Color.BLACK);

		// Header: the logos and, under a licence, the customer's logo.
		JPanel headerPanel = new JPanel(new BorderLayout());
		headerPanel.setBackground(Color.BLACK);
		headerPanel.add(new JLabel(new ImageIcon(getClass().getResource("/com/obvetec/cms/keytool/resources/vs.logo.png"))), BorderLayout.WEST);
		headerPanel.add(new JLabel(new ImageIcon(getClass().getResource("/com/obvetec/cms/keytool/resources/head1.png"))), BorderLayout.EAST);
		customerLogoLabel = new JLabel();
		customerLogoLabel.setName("customerLogoLabel");
		customerLogoLabel.setHorizontalAlignment(JLabel.CENTER);
		// getFeatures turns the logo on only when this same setting decoded and its hash matched,
		// so the decode here gets those bytes.
		if (m_features[FEATURE_CUSTOMER_LOGO])
			customerLogoLabel.setIcon(new ImageIcon(Base64Worker.decode(m_licenseSettings[7].toCharArray())));
		customerLogoLabel.setVisible(m_features[FEATURE_CUSTOMER_LOGO]);
		headerPanel.add(customerLogoLabel, BorderLayout.CENTER);

		// Reader row, with the licensed card functions.
		JPanel readerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		readerPanel.setBackground(grey);
		JLabel readerLabel = label("KeyToolView.readerLabel.text");
		readerComboBox = new JComboBox();
		readerComboBox.setName("readerComboBox");
		// The prototype fixes the combo box width, so reader names of any length do not resize the
		// row.
		readerComboBox.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		readerComboBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Changes the view makes itself are ignored; only a user's choice of a different
				// reader reads the card.
				if (m_updatingReaders)
					return;
				String reader = (String) readerComboBox.getSelectedItem();
				if (reader != null && !reader.equals(m_currentReader))
					OnReaderSelected(reader);
			}
		});
		cardSettingsButton = createButton("KeyToolView.cardSettingsButton.text", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OnCardSettings();
			}
		});
		cardSettingsButton.setName("cardSettingsButton");
		// The buttons are always built and only hidden when the licence does not enable them.
		cardSettingsButton.setVisible(m_features[FEATURE_CARD_SETTINGS]);
		resetCardButton = createButton("KeyToolView.resetCardButton.text", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OnResetCard();
			}
		});
		resetCardButton.setName("resetCardButton");
		resetCardButton.setVisible(m_features[FEATURE_RESET]);
		readerPanel.add(readerLabel);
		readerPanel.add(readerComboBox);
		readerPanel.add(cardSettingsButton);
		readerPanel.add(resetCardButton);

		JPanel northPanel = new JPanel(new BorderLayout());
		northPanel.add(headerPanel, BorderLayout.NORTH);
		northPanel.add(readerPanel, BorderLayout.SOUTH);
		mainPanel.add(northPanel, BorderLayout.NORTH);

		// Change admin key
		adminKeyPanel = new TabPanelChangeAdminKey(this, m_resource, m_log);
		adminKeyPanel.setName("adminKeyPanel");
		adminKeyPanel.setLayout(new GridBagLayout());
		adminKeyPanel.setBackground(grey);
		oldAdminKeyField = new JPasswordField(32);
		oldAdminKeyField.setName("oldAdminKeyField");
		newAdminKeyField = new JPasswordField(32);
		newAdminKeyField.setName("newAdminKeyField");
		confirmAdminKeyField = new JPasswordField(32);
		confirmAdminKeyField.setName("confirmAdminKeyField");
		JButton adminKeySubmitBtn = createButton("KeyToolView.submitButton.text", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				adminKeyPanel.OnPerformCardAction();
			}
		});
		adminKeySubmitBtn.setName("adminKeySubmitBtn");
		addRow(adminKeyPanel, 0, label("KeyToolView.oldAdminKeyLabel.text"), oldAdminKeyField);
		addRow(adminKeyPanel, 1, label("KeyToolView.newAdminKeyLabel.text"), newAdminKeyField);
		addRow(adminKeyPanel, 2, label("KeyToolView.confirmAdminKeyLabel.text"), confirmAdminKeyField);
		addRow(adminKeyPanel, 3, null, adminKeySubmitBtn);
		addFiller(adminKeyPanel, 4);

		// Change PIN
		changePinPanel = new TabPanelChangeUserPin(this, m_resource, m_log);
		changePinPanel.setName("changePinPanel");
		changePinPanel.setLayout(new GridBagLayout());
		changePinPanel.setBackground(grey);
		pinNameComboBox = new JComboBox();
		pinNameComboBox.setName("pinNameComboBox");
		pinNameComboBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Choosing another PIN name clears the cached driver and policy and hides submit,
				// so the rows shown belong to the chosen PIN.
				resetPinPage();
			}
		});
		oldPinField = new JPasswordField(16);
		oldPinField.setName("oldPinField");
		newPinField = new JPasswordField(16);
		newPinField.setName("newPinField");
		confirmPinField = new JPasswordField(16);
		confirmPinField.setName("confirmPinField");
		KeyAdapter policyCheck = new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				OnPinFieldKeyReleased();
			}
		};
		// Both fields run the same check, as the match rule needs the two entries.
		newPinField.addKeyListener(policyCheck);
		confirmPinField.addKeyListener(policyCheck);
		pinPolicyPane = new JEditorPane("text/html", "");
		pinPolicyPane.setName("pinPolicyPane");
		pinPolicyPane.setEditable(false);
		JScrollPane policyScroll = new JScrollPane(pinPolicyPane);
		policyScroll.setBorder(BorderFactory.createTitledBorder(bundle.getString("KeyToolView.pinPolicyPanel.border.title")));
		policyScroll.setPreferredSize(new java.awt.Dimension(360, 120));
		PinSubmitBtn = createButton("KeyToolView.submitButton.text", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				changePinPanel.OnPerformCardAction();
			}
		});
		PinSubmitBtn.setName("PinSubmitBtn");
		PinSubmitBtn.setVisible(false);
		addRow(changePinPanel, 0, label("KeyToolView.pinNameLabel.text"), pinNameComboBox);
		addRow(changePinPanel, 1, label("KeyToolView.oldPinLabel.text"), oldPinField);
		addRow(changePinPanel, 2, label("KeyToolView.newPinLabel.text"), newPinField);
		addRow(changePinPanel, 3, label("KeyToolView.confirmPinLabel.text"), confirmPinField);
		addRow(changePinPanel, 4, null, policyScroll);
		addRow(changePinPanel, 5, null, PinSubmitBtn);
		addFiller(changePinPanel, 6);

		// Unblock PIN
		unblockPanel = new TabPanelUnblockUserPin(this, m_resource, m_log);
		unblockPanel.setName("unblockPanel");
		unblockPanel.setLayout(new GridBagLayout());
		unblockPanel.setBackground(grey);
		JButton unblockBtn = createButton("KeyToolView.unblockButton.text", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				unblockPanel.OnPerformCardAction();
			}
		});
		unblockBtn.setName("unblockBtn");
		addRow(unblockPanel, 0, null, label("KeyToolView.unblockInfo.text"));
		addRow(unblockPanel, 1, null, unblockBtn);
		addFiller(unblockPanel, 2);

		// Certificates
		certificatePanel = new ITabPanel(this, m_resource, m_log);
		certificatePanel.setName("certificatePanel");
		certificatePanel.setLayout(new BorderLayout());
		certificatePanel.setBackground(grey);
		certListModel = new DefaultListModel();
		certList = new JList(certListModel);
		certList.setName("certList");
		certList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JPanel certButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		certButtons.setBackground(grey);
		JButton viewCertBtn = createButton("KeyToolView.viewCertButton.text", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OnViewCertificate();
			}
		});
		viewCertBtn.setName("viewCertBtn");
		JButton importCertBtn = createButton("KeyToolView.importCertButton.text", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OnImportCertificate();
			}
		});
		importCertBtn.setName("importCertBtn");
		certButtons.add(viewCertBtn);
		certButtons.add(importCertBtn);
		certificatePanel.add(new JScrollPane(certList), BorderLayout.CENTER);
		certificatePanel.add(certButtons, BorderLayout.SOUTH);

		// About
		aboutPanel = new TabPanelAbout(this, m_resource, m_log);
		aboutPanel.setName("aboutPanel");
		aboutPanel.setLayout(new GridBagLayout());
		aboutPanel.setBackground(grey);
		JLabel versionLabel = new JLabel(bundle.getString("KeyToolView.versionLabel.text") + " " + KeyToolApp.VSEC_VERSION_NAME);
		versionLabel.setName("versionLabel");
		cardInfoLabel = new JLabel();
		cardInfoLabel.setName("cardInfoLabel");
		cardInfoLabel.setBorder(BorderFactory.createTitledBorder(bundle.getString("KeyToolView.cardInfoPanel.border.title")));
		// Hidden without the feature, and loadCard then never fills it.
		cardInfoLabel.setVisible(m_features[FEATURE_CARD_INFORMATION]);
		JPanel helpButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		helpButtons.setBackground(grey);
		JButton helpBtn = createButton("KeyToolView.helpButton.text", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OnHelp();
			}
		});
		helpBtn.setName("helpBtn");
		JButton htmlHelpBtn = createButton("KeyToolView.htmlHelpButton.text", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OnHtmlHelp();
			}
		});
		htmlHelpBtn.setName("htmlHelpBtn");
		helpButtons.add(helpBtn);
		helpButtons.add(htmlHelpBtn);
		addRow(aboutPanel, 0, null, versionLabel);
		addRow(aboutPanel, 1, null, cardInfoLabel);
		addRow(aboutPanel, 2, null, helpButtons);
		addFiller(aboutPanel, 3);

		// Holds all five panels whether or not their tab is added, so OnReaderSelected tells even
		// panels that are not shown.
		tabPanels = new ITabPanel[] { adminKeyPanel, changePinPanel, unblockPanel, certificatePanel, aboutPanel };

		// Each tab is left out when its flag is set or the licence turns its feature off.
		tabbedPane = new JTabbedPane();
		tabbedPane.setName("tabbedPane");
		// The admin key tab depends only on its property, not on the licence.
		if (!isFlagSet(KeyToolApp.CHANGE_ADMIN_KEY))
			tabbedPane.addTab(bundle.getString("KeyToolView.tab.changeAdminKey"), adminKeyPanel);
		if (!isFlagSet(KeyToolApp.CHANGE_USER_PIN) && m_features[FEATURE_CHANGE_PIN])
			tabbedPane.addTab(bundle.getString("KeyToolView.tab.changePin"), changePinPanel);
		if (!isFlagSet(KeyToolApp.UNBLOCK_USER_PIN) && m_features[FEATURE_UNBLOCK])
			tabbedPane.addTab(bundle.getString("KeyToolView.tab.unblockPin"), unblockPanel);
		if (!isFlagSet(KeyToolApp.CERTIFICATE_TAB) && m_features[FEATURE_CERTIFICATES])
			tabbedPane.addTab(bundle.getString("KeyToolView.tab.certificates"), certificatePanel);
		// Without a licence FEATURE_INFORMATION is on, so the about tab shows unless its property
		// is set.
		if (!isFlagSet(KeyToolApp.ABOUT_TAB) && m_features[FEATURE_INFORMATION])
			tabbedPane.addTab(bundle.getString("KeyToolView.tab.about"), aboutPanel);
		tabbedPane.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				// Switching tabs starts the PIN page over: cached driver and policy, policy rows
				// and submit button.
				resetPinPage();
			}
		});
		mainPanel.add(tabbedPane, BorderLayout.CENTER);
		mainPanel.setPreferredSize(new java.awt.Dimension(600, 480));
	}
}
