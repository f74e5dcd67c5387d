/*
 * Plain data holder for one country's name, code, region and resource id; toString returns only
 * the name.
 */
package com.talrivan.country;

public class Country {

	public String name;
	public String countrycode;
	public String region;
	public String resourceId;

	public Country() {
	}

	public Country(String name, String countrycode, String region,
			String resourceFilePath) {
		this.name = name;
		this.countrycode = countrycode;
		this.region = region;
		resourceId = resourceFilePath;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
