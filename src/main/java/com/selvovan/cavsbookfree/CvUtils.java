/*
 * Maps a language index to its code or name through two parallel tables, and strips leading zeros
 * from song numbers.
 */
package com.selvovan.cavsbookfree;

public class CvUtils {
	// The language codes that song lists use, and their names, in the same order.
	private static final String [] LANGUAGE_CODES = { "EN", "KO", "JA", "ZH", "ES", "VI", "TL", "TH", "RU" };
	private static final String [] LANGUAGES = { "English", "Korean", "Japanese", "Chinese", "Spanish",
		"Vietnamese", "Filipino", "Thai", "Russian" };

	/**
	 * The n-th language code, or null past the end of the table.
	 */
	public static String getLanguageCode(int n) {
		return (n >= 0 && n < LANGUAGE_CODES.length) ? LANGUAGE_CODES[n] : null;
	}

	public static String getLanguage(int n) {
		return (n >= 0 && n < LANGUAGES.length) ? LANGUAGES[n] : null;
	}

	/**
	 * The song number without its leading zeros: "00123" gives "123", "00000" gives "0".
	 */
	public static String deletePrefixZero(String no) {
		int n = 0;
		// Stopping one short of the end keeps the last digit, so an all-zero number becomes "0"
		// rather than empty; an empty string stays empty.
		while (n < no.length() - 1 && no.charAt(n) == '0')
			n++;
		return no.substring(n);
	}
}
