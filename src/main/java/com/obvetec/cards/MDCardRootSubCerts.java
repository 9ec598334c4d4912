/*
 * The root and sub-CA certificates a card keeps in "mscp\msroots", a certs-only PKCS#7 store.
 * setData takes the file's bytes (MDCardKeyContainers.readRootCerts); removing or adding a
 * certificate writes the store back to the card.
 */
package com.obvetec.cards;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MDCardRootSubCerts
{
	private final IMinidriverCard m_card;
	private final List<X509Certificate> m_certs = new ArrayList<X509Certificate>();

	public MDCardRootSubCerts(IMinidriverCard card)
	{
		m_card = card;
	}

	// the certificates of a PKCS#7 store; empty data means none.
	public void setData(byte[] data) throws Exception
	{
		m_certs.clear();
		if (data == null || data.length == 0)
			return;
		for (Certificate cert : CertificateFactory.getInstance("X.509")
				.generateCertificates(new ByteArrayInputStream(data)))
		{
			m_certs.add((X509Certificate) cert);
		}
	}

	public int getCertCount()
	{
		return m_certs.size();
	}

	public X509Certificate getCertificate(int index)
	{
		return m_certs.get(index);
	}

	public void removeRootSubCertificate(int index) throws Exception
	{
		m_certs.remove(index);
		write();
	}

	public void addRootSubCertificate(X509Certificate cert) throws Exception
	{
		m_certs.add(cert);
		write();
	}

	private void write() throws Exception
	{
		byte[] store = CertificateFactory.getInstance("X.509").generateCertPath(m_certs).getEncoded("PKCS7");
		String dir = MDCardKeyContainers.CSP_DIR;
		String file = MDCardKeyContainers.ROOT_CERTS_FILE;
		if (!Arrays.asList(m_card.ListFiles(dir)).contains(file))
		{
			m_card.CreateFile(dir, file, store.length,
					Minidriver_CardMod.CARD_FILE_ACCESS_CONDITION.EveryoneReadUserWriteAc, true);
		}
		m_card.WriteFile(dir, file, store);
	}
}
