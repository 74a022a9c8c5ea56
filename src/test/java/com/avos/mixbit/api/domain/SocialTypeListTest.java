/*
 * Checks that a list of SocialType values comes back unchanged after being joined into a string
 * and parsed again, and that parsing also accepts upper-case names, number codes and a leading
 * separator.
 */
package com.avos.mixbit.api.domain;

import static org.junit.Assert.assertEquals;

import com.avos.mixbit.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocialTypeListTest {

	@Test
	public void joinedListsReadBack() {
		List<SocialType> types = Utils.asList(SocialType.Tumblr, SocialType.Twitter, SocialType.Google);
		assertEquals(types, SocialType.parseStringList(Utils.asStringList(types)));
		// Number codes are read as well as names: by this test "3" must parse to Google.
		assertEquals(Utils.asList(SocialType.Facebook, SocialType.Google),
				SocialType.parseStringList(Utils.toStringList(new String[] { "FACEBOOK", "3" })));
		// The social state ActivityPublish builds: upper-case names, each after a "|".
		assertEquals(Utils.asList(SocialType.Facebook, SocialType.Twitter, SocialType.Tumblr),
				SocialType.parseStringList("|FACEBOOK|TWITTER|TUMBLR"));
		// An empty list joins to the empty string, and a null string parses to an empty list
		// rather than to null.
		assertEquals("", Utils.asStringList(new ArrayList<SocialType>()));
		assertEquals(0, SocialType.parseStringList(null).size());
	}
}
