/*
 * Unit tests of small rules: inserting at a clamped position, blending colours, picking a theme by
 * name with a fallback, and writing an account's lists to its cache file and reading them back,
 * including a file that does not parse.
 */
package com.garvonor.tasks.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvonor.tasks.lite.themes.Theme;
import com.garvonor.tasks.lite.themes.ThemeMono;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RulesTest extends AppTestBase {

	@Test
	public void addMaxPutsAnItemPastTheEndLastEvenInAnEmptyList() {
		List<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
		// Inserting at 1 puts x between a and b, while 9 is past the end of the three-item list,
		// so y is appended, giving a, x, b, y; on an empty list, 3 lands at position 0.
		Utils.addMax(list, 1, "x");
		Utils.addMax(list, 9, "y");
		assertEquals(Arrays.asList("a", "x", "b", "y"), list);

		List<String> empty = new ArrayList<String>();
		Utils.addMax(empty, 3, "z");
		assertEquals(Arrays.asList("z"), empty);
	}

	@Test
	public void colorLerpBlendsEveryChannelAlphaToo() {
		// Each channel goes from 255 to 0; halfway is 127.5, and the expected 0x7F is 127, so the
		// fraction is dropped, and alpha is blended like the colour channels.
		assertEquals(0x7F7F7F7F, Utils.colorLerp(0xFFFFFFFF, 0x00000000, 0.5f));
	}

	@Test
	public void unknownThemeFallsBackToDefault() {
		assertTrue(Theme.get("Mono") instanceof ThemeMono);
		assertTrue(Theme.get("Nope") instanceof Theme.Fallback);
		assertTrue(Theme.get(null) instanceof Theme.Fallback);
	}

	@Test
	public void cacheRoundTripAndACacheThatCantBeRead() throws Exception {
		Account account = new Account(NAME);
		account.data = new IguanaData();
		account.data.lists = new ArrayList<ListData>();
		ListData list = new ListData();
		list.id = "x";
		list.title = "Kept";
		list.tasks = new ArrayList<TaskData>();
		account.data.lists.add(list);
		account.saveToCache();

		Account again = new Account(NAME);
		assertTrue(again.loadCached());
		assertEquals("Kept", again.getList("x").title);

		// Overwriting the account's cache file with bytes that are not a cache makes loading
		// return false rather than throw.
		FileOutputStream out = new FileOutputStream(new File(App.singleton.getFilesDir(), "cache." + NAME));
		out.write("not a cache".getBytes());
		out.close();
		assertFalse(new Account(NAME).loadCached());
	}
}
