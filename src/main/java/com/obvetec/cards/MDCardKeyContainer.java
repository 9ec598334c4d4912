/*
 * One key container of the card as MDCardKeyContainers.GetContainer fills it: its record number
 * in the container map (the container's number on the card), the role of its PIN and the bytes of
 * its certificate file (none when the card holds no certificate for it).
 */
package com.obvetec.cards;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class MDCardKeyContainer
{
	int m_iRecord = -1;
	byte m_bPinId = 0;
	byte[] m_certData = null;

	public int getRecordNumber()
	{
		return m_iRecord;
	}

	public byte getPinId()
	{
		return m_bPinId;
	}

	/**
	 * The certificate, or null when the container has none.
	 */
	public X509Certificate getCertificate() throws CertificateException
	{
		if (m_certData == null)
			return null;
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(m_certData));
	}
}
