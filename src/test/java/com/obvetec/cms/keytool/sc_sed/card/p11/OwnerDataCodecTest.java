/*
 * Encodes each owner field with the factory's encoder and decodes it back, checking that the text,
 * including "&" and "#", survives unchanged. The test also checks that an encoded value starts
 * with VsCodingConstants.FRIST_BYTE.
 */
package com.obvetec.cms.keytool.sc_sed.card.p11;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OwnerDataCodecTest
{
	@Test
	void ownerDataRoundTripsThroughTheCardEncoding()
	{
		// as ScSedNetCard.initOwnerData writes the three files and getOwnerData reads them back.
		OwnerDataFactory factory = OwnerDataFactory.getInstance();
		OwnerData data = factory.createOwnerData("Jane Doe", "R&D #2", "Example Ltd.");
		OwnerDataEncoder encoder = factory.createEncoder();
		OwnerDataDecoder decoder = factory.createDecoder();

		byte[] user = encoder.encode(data.getUserName());
		// Only the user name's first byte is checked. The other two fields are checked only by the
		// round trip.
		assertEquals(VsCodingConstants.FRIST_BYTE, user[0]);
		OwnerData read = factory.createOwnerData(decoder.decode(user),
				decoder.decode(encoder.encode(data.getDepartmentName())),
				decoder.decode(encoder.encode(data.getOrganizationName())));
		assertEquals("Jane Doe", read.getUserName());
		assertEquals("R&D #2", read.getDepartmentName());
		assertEquals("Example Ltd.", read.getOrganizationName());
	}
}
