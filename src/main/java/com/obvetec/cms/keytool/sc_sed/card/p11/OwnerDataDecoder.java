/*
 * Turns raw owner data bytes into a string by trying the registered strategies in the order they
 * were added. The first strategy whose validateFormat accepts the bytes also decodes them.
 */
package com.obvetec.cms.keytool.sc_sed.card.p11;

import java.util.ArrayList;
import java.util.List;

/**
 * Use specific strategies to move from byte array to string
 */
public class OwnerDataDecoder {

	private List<OwnerDataDecodeStrategy> strategies;

	public OwnerDataDecoder() {
		strategies = new ArrayList<OwnerDataDecodeStrategy>();
	}

	/**
	 * Registers given decoding strategy to the known strategies.
	 *
	 * @param strategy The decoder to register.
	 */
	public void registerStrategy(OwnerDataDecodeStrategy strategy) {
		strategies.add(strategy);
	}

	/**
	 * Decodes the given data using one of the known decode strategies, or null
	 * if no decode strategy matches the given data.
	 *
	 * @param rawData The data to decode.
	 * @return The decoded string or null.
	 */
	public String decode(byte[] rawData) {

		// Later strategies are never asked once an earlier one accepts, so the order of
		// registration decides which layout wins.
		for (OwnerDataDecodeStrategy strategy : strategies) {
			if (strategy.validateFormat(rawData)) {
				return strategy.decode(rawData);
			}
		}
		return null;
	}
}
