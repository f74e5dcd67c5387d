/*
 * Keeps one static array of UnApprovedMemberInfo records. The array is searched by username with
 * linear scans, and entries are removed by nulling their slots in place.
 */
package com.talrivan.controller;

import com.talrivan.model.UnApprovedMemberInfo;

public class UnApprovedMemberController
{
	private static UnApprovedMemberInfo[] membersInfo = null;

	public static void setMembersInfo(UnApprovedMemberInfo[] memberInfo)
	{
		// Stored as given; passing null makes every username lookup return null.
		membersInfo = memberInfo;
	}

	public static UnApprovedMemberInfo getMembersInfo(String username)
	{
		UnApprovedMemberInfo result = null;
		// The first match wins; null slots and records without a username are skipped.
		if (username == null || membersInfo == null || membersInfo.length <= 0)
		{
			return result;
		}
		for (int i = 0; i < membersInfo.length; i++)
		{
			if (membersInfo[i] != null && membersInfo[i].musername != null && membersInfo[i].musername.equals(username))
			{
				result = membersInfo[i];
				break;
			}
		}
		return result;
	}

	public static UnApprovedMemberInfo[] getMembersInfo()
	{
		return membersInfo;
	}

	public static void removeUnApprovedMemberInfo(String username)
	{
		if (username == null || membersInfo == null || membersInfo.length <= 0)
		{
			return;
		}
		// Only the first matching record is cleared and later duplicates stay. getMembersInfo()
		// returns this same array, null slots included.
		for (int i = 0; i < membersInfo.length; i++)
		{
			// Removed entries are left as null slots
			if (membersInfo[i] != null && membersInfo[i].musername != null && membersInfo[i].musername.equals(username))
			{
				membersInfo[i] = null;
				break;
			}
		}
	}
}
