/*
 * Checks the two PIN policy classes offline. CNetPinPolicy takes its limits from a 14-byte binary
 * record, and CSimplePinPolicy uses fixed rules. validatePin returns one CRuleResult per rule,
 * with a message of status and rule key joined by $$$. KEYS hands each key back unchanged, so the
 * tests can compare rule keys directly.
 */
package com.obvetec.cards;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvetec.util.IStringResource;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PinPolicyTest
{
	// each rule's text is its bundle key.
	private static final IStringResource KEYS = key -> key;

	// the rules that failed, e.g. [PinPolicy.Match].
	private static List<String> failed(IPinPolicy policy, String pin, String confirm)
	{
		List<String> failed = new ArrayList<String>();
		for (IPinPolicy.CRuleResult item : policy.validatePin(pin, confirm).arResult)
		{
			// The class [$$$] holds only '$', so the split cuts at each run of dollar signs.
			// Example: "OK$$$PinPolicy.Length$$$" splits into OK and PinPolicy.Length, and the
			// trailing empty part is dropped.
			String[] parts = item.szMsg.split("[$$$]+");
			if (parts[0].equals("FAILED"))
				failed.add(parts[1]);
		}
		return failed;
	}

	@Test
	void cardPolicyChecksEachRule()
	{
		// 3 tries, 4 to 8 characters, digits and lower case, both required, at most 2 alike in a row
		CNetPinPolicy policy = new CNetPinPolicy(KEYS);
		policy.fromBinary(new byte[] { 3, 4, 8, 0x05, 2, 2, 0, 0, 1, 0, 0, 0, 0, 0 });
		assertEquals(3, policy.getTriesLeft());

		IPinPolicy.CValidatePinResult ok = policy.validatePin("ab12", "ab12");
		// Five results, one each for length, allowed classes, required classes, repeats and match,
		// in that order.
		assertEquals(5, ok.arResult.size());
		assertEquals("OK$$$PinPolicy.Length$$$", ok.arResult.get(0).szMsg);
		assertEquals(List.of(), failed(policy, "ab12", "ab12"));

		assertEquals(List.of("PinPolicy.Length"), failed(policy, "ab1", "ab1"));
		assertEquals(List.of("PinPolicy.Length"), failed(policy, "abcd12345", "abcd12345"));
		// The upper-case B is not an allowed class, so only the class rule fails.
		assertEquals(List.of("PinPolicy.Classes"), failed(policy, "aB12", "aB12"));
		// Digits alone miss the required lower case.
		assertEquals(List.of("PinPolicy.ClassesRequired"), failed(policy, "1234", "1234"));
		// Three a's in a row exceed the limit of 2.
		assertEquals(List.of("PinPolicy.Repeats"), failed(policy, "aaa1", "aaa1"));
		assertEquals(List.of("PinPolicy.Match"), failed(policy, "ab12", "ab13"));
	}

	@Test
	void cardPolicyZeroesMeanNoLimit()
	{
		// no classes named: all allowed; no mix or repeat limit: those rules are left out
		CNetPinPolicy policy = new CNetPinPolicy(KEYS);
		policy.fromBinary(new byte[] { 5, 1, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		// With the mix and repeat limits at zero, those two rules are left out, which leaves three
		// results.
		assertEquals(3, policy.validatePin("aaaA1!", "aaaA1!").arResult.size());
		assertEquals(List.of(), failed(policy, "aaaA1!", "aaaA1!"));
	}

	@Test
	void simplePolicyWantsFourToEightMatchingCharacters()
	{
		CSimplePinPolicy policy = new CSimplePinPolicy(KEYS);
		assertEquals(List.of(), failed(policy, "1234", "1234"));
		assertEquals(List.of(), failed(policy, "abcdefgh", "abcdefgh"));
		assertEquals(List.of("PinPolicy.Length"), failed(policy, "123", "123"));
		// Both failures are reported, in rule order: the nine characters break the length limit
		// and the two entries differ.
		assertEquals(List.of("PinPolicy.Length", "PinPolicy.Match"), failed(policy, "123456789", "12345678"));
	}
}
