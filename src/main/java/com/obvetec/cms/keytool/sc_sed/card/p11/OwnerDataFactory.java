/*
 * A lazily created single instance that builds owner data decoders, encoders and owner data
 * objects.
 */
package com.obvetec.cms.keytool.sc_sed.card.p11;

/**
 * Creates new OwnerData objects.
 */
public class OwnerDataFactory
{

	private static OwnerDataFactory instance;

	public static OwnerDataFactory getInstance()
	{
		if (instance == null)
			instance = new OwnerDataFactory();
		return instance;
	}

	private OwnerDataFactory()
	{
	}

	public OwnerDataDecoder createDecoder()
	{
		OwnerDataDecoder decoder = new OwnerDataDecoder();
		// Registered first, so bytes starting with 0x01 go to VsDecodeStrategy, and bytes starting
		// with zero fall through to GemaltoDecodeStrategy.
		decoder.registerStrategy(new VsDecodeStrategy());
		decoder.registerStrategy(new GemaltoDecodeStrategy());
		return decoder;
	}

	public OwnerDataEncoder createEncoder()
	{
		return new OwnerDataEncoder();
	}

	public OwnerData createOwnerData(String user, String department, String organization)
	{
		return new DefaultOwnerData(user, department, organization);
	}
}
