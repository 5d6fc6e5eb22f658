/*
 * Builds a lowercase language_country code; example: en and US give en_us, and an empty country
 * gives just en.
 */
package com.letv.core;

import java.util.Locale;

public class LanguageCodeUtil {
	/**
	 * 当前系统语言编码，例如：zh_cn
	 */
	public static String getLanguageCode() {
		Locale locale = Locale.getDefault();
		String country = locale.getCountry();
		// Locale.US keeps the lowercasing independent of the device language.
		return (locale.getLanguage() + (country.length() > 0 ? "_" + country : "")).toLowerCase(Locale.US);
	}
}
