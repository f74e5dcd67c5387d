/*
 * Holds the user's favorites in one static array, with a username lookup, removal by user id and a
 * merge that puts newly added favorites first. Every change builds a new array and replaces the
 * field through setFavoritesInfo. Exceptions inside these methods are swallowed, and the array is
 * left as it was.
 */
package com.talrivan.controller;

import com.talrivan.model.FavoritesInfo;

import java.util.Arrays;
import java.util.Vector;

public class FavoritesController
{
	private static FavoritesInfo[] favoritesInfo = null;

	public static void setFavoritesInfo(FavoritesInfo[] favoritesInfo)
	{
		FavoritesController.favoritesInfo = favoritesInfo;
	}
	
	public static boolean isFavorites(String username)
	{
		try
		{
			if ((favoritesInfo != null) && (favoritesInfo.length > 0))
			{
				for (int i=0; i<favoritesInfo.length; i++)
				{
					if ((favoritesInfo[i]!=null) && (favoritesInfo[i].fusername!=null) &&
					(favoritesInfo[i].fusername.equals(username)) )
					{
						return true;
					}
				}
			}
		}
		catch(Exception ex)
		{
		}
		return false;
	}
	
	public static FavoritesInfo[] getFavoritesInfo()
	{
		return favoritesInfo;
	}
	
	/**
	 * Removes every entry whose fuserid equals userid. Null slots are skipped, so they are also
	 * dropped when a removal happens. The array is replaced only if something matched, and becomes
	 * null when nothing remains.
	 */
	public static void removeFavorites(String userid)
	{
		try
		{
			if ((userid!=null) && (favoritesInfo!=null) &&
				(favoritesInfo.length > 0) )
			{
				FavoritesInfo[] newfavoritesInfo = new FavoritesInfo[1];
				if (favoritesInfo.length > 1)
				{
					newfavoritesInfo = new FavoritesInfo[favoritesInfo.length - 1];
				}
				int j = 0;
				boolean found = false;
				for (int i=0; i<favoritesInfo.length; i++)
				{
					if (favoritesInfo[i] == null)
					{
						continue;
					}
					if ( (favoritesInfo[i].fuserid!=null) &&
						 (favoritesInfo[i].fuserid.equals(userid)) )
					{
						found = true;
					}
					else
					{
						newfavoritesInfo[j] = favoritesInfo[i];
						j++;
					}
				}
				if (found)
				{
					if (j >= 1)
					{
						FavoritesController.setFavoritesInfo(Arrays.copyOf(newfavoritesInfo, j));
					}
					else
					{
						FavoritesController.setFavoritesInfo(null);
					}
				}
			}
		}
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * New entries whose username is not yet a favorite come first, followed by the existing ones.
	 * Example: cache [A] and new [B, A2], where A2 shares A's username, give [B, A]. Duplicates
	 * within newFavInfo are not filtered, since isFavorites checks only the stored array.
	 */
	public static void addFavorites(FavoritesInfo[] newFavInfo)
	{
		try
		{
			if ( (newFavInfo!=null) && (newFavInfo.length > 0) )
			{
				if ((favoritesInfo != null) && (favoritesInfo.length > 0))
				{
					Vector<FavoritesInfo> filteredFav = new Vector<FavoritesInfo>();
					
					for (int i=0; i<newFavInfo.length; i++)
					{
						// add to favorites
						if ( (newFavInfo[i] != null) && (newFavInfo[i].fusername!=null) &&
					 !isFavorites(newFavInfo[i].fusername))
						{
							filteredFav.add(newFavInfo[i]);
						}
					}
					
					for (int i=0; i<favoritesInfo.length; i++)
					{
						if ( (favoritesInfo[i]!=null) &&
							 (!filteredFav.contains(favoritesInfo[i])) )
						{
							filteredFav.add(favoritesInfo[i]);
						}
					}
					
					int newSize = filteredFav.size();
					FavoritesInfo[] newFavoritesInfo = new FavoritesInfo[newSize];
					for (int i=0; i<newSize; i++)
					{
						newFavoritesInfo[i] = filteredFav.get(i);
					}
					if (newFavoritesInfo!=null && newFavoritesInfo.length>0)
					{
						FavoritesController.setFavoritesInfo(newFavoritesInfo);
					}
				}
				else
				{
					// With no stored favorites, the caller's array is adopted as is.
					FavoritesController.setFavoritesInfo(newFavInfo);
				}
			}
		}
		catch (Exception ex)
		{
			
		}
	}
}
