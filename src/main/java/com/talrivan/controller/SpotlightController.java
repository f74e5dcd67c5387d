/*
 * Holds one process-wide array of SpotlightInfo records in a static field and answers lookups by
 * username against it with linear scans.
 */
package com.talrivan.controller;

import com.talrivan.model.SpotlightInfo;

public class SpotlightController
{
	private static SpotlightInfo[] spotlightInfo = null;

	public static void setSpotlightInfo(SpotlightInfo[] spotlightInfo)
	{
		// A null argument is ignored, so the cache is cleared only through resetSpotlightInfo.
		if (spotlightInfo != null)
		{
			SpotlightController.spotlightInfo = spotlightInfo;
		}
	}

	public static void resetSpotlightInfo()
	{
		spotlightInfo = null;
	}

	public static boolean isSpotlight(String username)
	{
		if (spotlightInfo == null || spotlightInfo.length <= 0)
		{
			return false;
		}
		// Null slots are skipped, and the method returns true on the first username match.
		for (int i = 0; i < spotlightInfo.length; i++)
		{
			if (spotlightInfo[i] != null && spotlightInfo[i].musername.equals(username))
			{
				return true;
			}
		}
		return false;
	}

	public static SpotlightInfo[] getSpotlightInfo()
	{
		return spotlightInfo;
	}

	public static SpotlightInfo getSpotlightInfo(String username)
	{
		SpotlightInfo result = null;
		// Returns the first record whose username equals the argument, or null when nothing
		// matches, the username is null, or no array is cached.
		if (username == null || spotlightInfo == null || spotlightInfo.length <= 0)
		{
			return result;
		}
		for (int i = 0; i < spotlightInfo.length; i++)
		{
			if (spotlightInfo[i] != null && spotlightInfo[i].musername != null && spotlightInfo[i].musername.equals(username))
			{
				result = spotlightInfo[i];
				break;
			}
		}
		return result;
	}
}
