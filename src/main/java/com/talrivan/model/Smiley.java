/*
 * Maps chat text codes such as ":)" or "(cake)" to raw image resource IDs so the codes can be
 * drawn as pictures. A static initializer fills the shared map Init.smileys once, when the class
 * is first loaded. Every instance reads that same map through getImgHashMap. Two per-instance
 * arrays, Imgstr and Imgid, list the codes and the images separately. Several codes lead to one
 * image, so the map has more keys than there are distinct images; for example both ":)" and ":-)"
 * give R.raw.regular_smile.
 */
package com.talrivan.model;

import com.talrivan.Init;
import com.talrivan.R;

import java.util.WeakHashMap;

public class Smiley {
	/**
	 * All codes, in two runs. The first 69 entries, from ":)" through "(mo)", are in the same
	 * order as Imgid, so Imgstr[i] and Imgid[i] name the same picture for every i below 69. The
	 * entries from ":-)" onward are alternate spellings with no counterpart at their index in
	 * Imgid, and they reach an image only through the map.
	 */
	public String[] Imgstr = { ":)", ":d", ":o", ":p", ";)",
			":(", ":s", ":|", ":_(", ":$", "(h)", ":@", "(a)", "(6)", ":-#",
			"8o|", "8-|", "^o)", ":-*", "+o(", ":^)", "*-)", "&lt;:-o)", "8-)",
			"|-)", "(c)", "(y)", "(n)", "(b)", "(d)", "(x)", "(z)", "({)",
			"(})", ":[", "(^)", "(l)", "(u)", "(k)", "(g)", "(f)", "(w)",
			"(p)", "(~)", "(@)", "(dog)", "(t)", "(i)", "(8)", "(S)", "(*)",
			"(e)", "(o)", "(m)", "(sn)", "(bah)", "(pl)", "(||)", "(pi)",
			"(so)", "(au)", "(ap)", "(um)", "(ip)", "(co)", "(mp)", "(st)",
			"(li)", "(mo)", ":-)", ":-D", ":-O", ":-P", ";-)",
			":-(", ":-S", ":-|", "(cry)", ":-$", "(H)", ":-@", "(A)", "(devil)",
			"<:-o)", "(C)", "(Y)", "(N)", "(B)", "(D)", "(X)", "(Z)",
			"(guy hug)", "(girl hug)", ":-[", "(cake)", "(L)", "(U)", "(K)",
			"(G)", "(F)", "(W)", "(P)", "(film)", "(cat)", "(T)", "(I)",
			"(note)", "(moon)", "(star)", "(E)", "(O)", "(M)"};
	/**
	 * One resource ID per distinct image, 69 in all, ordered like the first run of Imgstr and like
	 * the first 69 put calls below. Keep the three in step when a code is added, since pairing is
	 * by position here but by key in the map.
	 */
	public Integer[] Imgid = { R.raw.regular_smile,
			R.raw.teeth_smile, R.raw.omg_smile,
			R.raw.tongue_smile, R.raw.wink_smile,
			R.raw.sad_smile, R.raw.confused_smile,
			R.raw.what_smile, R.raw.cry_smile, R.raw.red_smile,
			R.raw.shades_smile, R.raw.angry_smile, R.raw.angel_smile,
			R.raw.devil_smile, R.raw.dont_tell_anyone,
			R.raw.baring_teeth, R.raw.nerd, R.raw.sarcastic,
			R.raw.secret_telling, R.raw.sick, R.raw.i_dont_know,
			R.raw.thinking, R.raw.party, R.raw.eye_rolling,
			R.raw.sleepy, R.raw.coffee, R.raw.thumbs_up,
			R.raw.thumbs_down, R.raw.beer_mug, R.raw.martini,
			R.raw.girl, R.raw.guy, R.raw.guy_hug,
			R.raw.girl_hug, R.raw.bat, R.raw.cake,
			R.raw.heart, R.raw.broken_heart, R.raw.kiss,
			R.raw.present, R.raw.rose, R.raw.wilted_rose,
			R.raw.camera, R.raw.film, R.raw.cat,
			R.raw.dog, R.raw.phone, R.raw.lightbulb,
			R.raw.note, R.raw.moon, R.raw.star,
			R.raw.envelope, R.raw.clock, R.raw.messenger,
			R.raw.snail, R.raw.black_sheep, R.raw.plate,
			R.raw.bowl, R.raw.pizza, R.raw.soccer_ball,
			  R.raw.auto, R.raw.airplane, R.raw.umbrella,
			R.raw.island_with_a_palm_tree, R.raw.computer,
			R.raw.mobile_phone, R.raw.stormy_cloud,
			R.raw.lightning, R.raw.money };

	static {
		// The shared map is built only if nothing has set it yet, so a map already placed in
		// Init.smileys is kept as it is and not refilled.
		if (Init.smileys == null) {
			// Smiley Map
			Init.smileys = new WeakHashMap<String, Integer>();

			// Keys are matched with String.equals, so lookups are case-sensitive: ":d" and ":-D"
			// are both present, but ":D" would return null.
			Init.smileys.put(":)", R.raw.regular_smile);
			Init.smileys.put(":d", R.raw.teeth_smile);
			Init.smileys.put(":o", R.raw.omg_smile);
			Init.smileys.put(":p", R.raw.tongue_smile);
			Init.smileys.put(";)", R.raw.wink_smile);
			Init.smileys.put(":(", R.raw.sad_smile);
			Init.smileys.put(":s", R.raw.confused_smile);
			Init.smileys.put(":|", R.raw.what_smile);
			Init.smileys.put(":_(", R.raw.cry_smile);
			Init.smileys.put(":$", R.raw.red_smile);
			Init.smileys.put("(h)", R.raw.shades_smile);
			Init.smileys.put(":@", R.raw.angry_smile);
			Init.smileys.put("(a)", R.raw.angel_smile);
			Init.smileys.put("(6)", R.raw.devil_smile);
			Init.smileys.put(":-#", R.raw.dont_tell_anyone);
			Init.smileys.put("8o|", R.raw.baring_teeth);
			Init.smileys.put("8-|", R.raw.nerd);
			Init.smileys.put("^o)", R.raw.sarcastic);
			Init.smileys.put(":-*", R.raw.secret_telling);
			Init.smileys.put("+o(", R.raw.sick);
			Init.smileys.put(":^)", R.raw.i_dont_know);
			Init.smileys.put("*-)", R.raw.thinking);
			// This is the HTML-escaped form of the party code. Together with "<:-o)" further down,
			// it lets the code match both in raw text and in text where "<" has already been
			// turned into "&lt;".
			Init.smileys.put("&lt;:-o)", R.raw.party);
			Init.smileys.put("8-)", R.raw.eye_rolling);
			Init.smileys.put("|-)", R.raw.sleepy);
			Init.smileys.put("(c)", R.raw.coffee);
			Init.smileys.put("(y)", R.raw.thumbs_up);
			Init.smileys.put("(n)", R.raw.thumbs_down);
			Init.smileys.put("(b)", R.raw.beer_mug);
			Init.smileys.put("(d)", R.raw.martini);
			Init.smileys.put("(x)", R.raw.girl);
			Init.smileys.put("(z)", R.raw.guy);
			Init.smileys.put("({)", R.raw.guy_hug);
			Init.smileys.put("(})", R.raw.girl_hug);
			Init.smileys.put(":[", R.raw.bat);
			Init.smileys.put("(^)", R.raw.cake);
			Init.smileys.put("(l)", R.raw.heart);
			Init.smileys.put("(u)", R.raw.broken_heart);
			Init.smileys.put("(k)", R.raw.kiss);
			Init.smileys.put("(g)", R.raw.present);
			Init.smileys.put("(f)", R.raw.rose);
			Init.smileys.put("(w)", R.raw.wilted_rose);
			Init.smileys.put("(p)", R.raw.camera);
			Init.smileys.put("(~)", R.raw.film);
			Init.smileys.put("(@)", R.raw.cat);
			Init.smileys.put("(dog)", R.raw.dog);
			Init.smileys.put("(t)", R.raw.phone);
			Init.smileys.put("(i)", R.raw.lightbulb);
			Init.smileys.put("(8)", R.raw.note);
			Init.smileys.put("(S)", R.raw.moon);
			Init.smileys.put("(*)", R.raw.star);
			Init.smileys.put("(e)", R.raw.envelope);
			Init.smileys.put("(o)", R.raw.clock);
			Init.smileys.put("(m)", R.raw.messenger);
			Init.smileys.put("(sn)", R.raw.snail);
			Init.smileys.put("(bah)", R.raw.black_sheep);
			Init.smileys.put("(pl)", R.raw.plate);
			Init.smileys.put("(||)", R.raw.bowl);
			Init.smileys.put("(pi)", R.raw.pizza);
			Init.smileys.put("(so)", R.raw.soccer_ball);
			Init.smileys.put("(au)", R.raw.auto);
			Init.smileys.put("(ap)", R.raw.airplane);
			Init.smileys.put("(um)", R.raw.umbrella);
			Init.smileys.put("(ip)", R.raw.island_with_a_palm_tree);
			Init.smileys.put("(co)", R.raw.computer);
			Init.smileys.put("(mp)", R.raw.mobile_phone);
			Init.smileys.put("(st)", R.raw.stormy_cloud);
			Init.smileys.put("(li)", R.raw.lightning);
			Init.smileys.put("(mo)", R.raw.money);
			// Alternate spellings start here, and each reuses an image ID already mapped above;
			// for example get("(cry)") and get(":_(") both yield R.raw.cry_smile.
			Init.smileys.put(":-)", R.raw.regular_smile);
			Init.smileys.put(":-D", R.raw.teeth_smile);
			Init.smileys.put(":-O", R.raw.omg_smile);
			Init.smileys.put(":-P", R.raw.tongue_smile);
			Init.smileys.put(";-)", R.raw.wink_smile);
			Init.smileys.put(":-(", R.raw.sad_smile);
			Init.smileys.put(":-S", R.raw.confused_smile);
			Init.smileys.put(":-|", R.raw.what_smile);
			Init.smileys.put("(cry)", R.raw.cry_smile);
			Init.smileys.put(":-$", R.raw.red_smile);
			Init.smileys.put("(H)", R.raw.shades_smile);
			Init.smileys.put(":-@", R.raw.angry_smile);
			Init.smileys.put("(A)", R.raw.angel_smile);
			Init.smileys.put("(devil)", R.raw.devil_smile);
			Init.smileys.put("<:-o)", R.raw.party);
			Init.smileys.put("(C)", R.raw.coffee);
			Init.smileys.put("(Y)", R.raw.thumbs_up);
			Init.smileys.put("(N)", R.raw.thumbs_down);
			Init.smileys.put("(B)", R.raw.beer_mug);
			Init.smileys.put("(D)", R.raw.martini);
			Init.smileys.put("(X)", R.raw.girl);
			Init.smileys.put("(Z)", R.raw.guy);
			Init.smileys.put("(guy hug)", R.raw.guy_hug);
			Init.smileys.put("(girl hug)", R.raw.girl_hug);
			Init.smileys.put(":-[", R.raw.bat);
			Init.smileys.put("(cake)", R.raw.cake);
			Init.smileys.put("(L)", R.raw.heart);
			Init.smileys.put("(U)", R.raw.broken_heart);
			Init.smileys.put("(K)", R.raw.kiss);
			Init.smileys.put("(G)", R.raw.present);
			Init.smileys.put("(F)", R.raw.rose);
			Init.smileys.put("(W)", R.raw.wilted_rose);
			Init.smileys.put("(P)", R.raw.camera);
			Init.smileys.put("(film)", R.raw.film);
			Init.smileys.put("(cat)", R.raw.cat);
			Init.smileys.put("(T)", R.raw.phone);
			Init.smileys.put("(I)", R.raw.lightbulb);
			Init.smileys.put("(note)", R.raw.note);
			Init.smileys.put("(moon)", R.raw.moon);
			Init.smileys.put("(star)", R.raw.star);
			Init.smileys.put("(E)", R.raw.envelope);
			Init.smileys.put("(O)", R.raw.clock);
			Init.smileys.put("(M)", R.raw.messenger);

		}
	}

	/**
	 * Looks the code up in the shared map and returns its resource ID, or null when the key is not
	 * a known code. A key of any type other than String never equals a stored key, so it also
	 * gives null. Example: getImgHashMap("(Y)") returns R.raw.thumbs_up.
	 */
	public Integer getImgHashMap(Object key) {
		return Init.smileys.get(key);
	}

}
