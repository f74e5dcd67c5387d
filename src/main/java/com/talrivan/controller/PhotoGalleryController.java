/*
 * Keeps one process-wide array of photo gallery entries behind static methods. The array can be
 * replaced, searched by username or file name, have single entries blanked, and take new batches
 * merged in front of it. Removal nulls a slot instead of shrinking the array, so every reader
 * skips null entries, and the next merge drops those slots.
 */
package com.talrivan.controller;

import com.talrivan.model.PhotoGalleryInfo;

import java.util.Vector;

public class PhotoGalleryController {
	/**
	 * Null until the first set or add call.
	 */
	private static PhotoGalleryInfo[] photoGalleryInfo = null;

	public static void setPhotoGalleryInfo(PhotoGalleryInfo[] photoGalleryInfo) {
		PhotoGalleryController.photoGalleryInfo = photoGalleryInfo;
	}

	/**
	 * Returns the first entry whose musername equals the given name. It returns null for a null
	 * name, an empty array or no match.
	 */
	public static PhotoGalleryInfo getPhotoGalleryInfo(String username) {
		PhotoGalleryInfo photogallery = null;

		if (username != null) {
			if (photoGalleryInfo != null && photoGalleryInfo.length > 0) {
				for (int i = 0; i < photoGalleryInfo.length; i++) {
					if (photoGalleryInfo[i] != null && photoGalleryInfo[i].musername != null && photoGalleryInfo[i].musername.equals(username)) {
						photogallery = photoGalleryInfo[i];
						break;
					}
				}
			}
		}

		return photogallery;
	}

	public static PhotoGalleryInfo[] getPhotoGalleryInfo() {
		return photoGalleryInfo;
	}

	public static void removePhotoGalleryInfo(String username) {
		if (username != null) {
			if (photoGalleryInfo != null && photoGalleryInfo.length > 0) {
				for (int i = 0; i < photoGalleryInfo.length; i++) {
					if (photoGalleryInfo[i] != null && photoGalleryInfo[i].musername != null && photoGalleryInfo[i].musername.equals(username)) {
						// The array keeps its length, and only the first matching slot is cleared.
						photoGalleryInfo[i] = null;
						break;
					}
				}
			}
		}
	}

	public static boolean isPhotoExist(String filename) {
		boolean isPhotoExist = false;
		try {
			if (photoGalleryInfo != null && photoGalleryInfo.length > 0) {
				for (int i = 0; i < photoGalleryInfo.length; i++) {
					if (photoGalleryInfo[i] != null && photoGalleryInfo[i].mphotofilename != null && photoGalleryInfo[i].mphotofilename.equals(filename)) {
						isPhotoExist = true;
						break;
					}
				}
			}
		} catch (Exception ex) { }

		return isPhotoExist;
	}

	/**
	 * Merges by file name, with new entries first. For stored [A, B] and a batch [C, A2] where A2
	 * has A's file name, the result is [C, A, B]. An empty store takes the batch as given, without
	 * filtering.
	 */
	public static void addPhotoGalleryInfo(PhotoGalleryInfo[] newPhotoGalleryInfo) {
		try {
			if (newPhotoGalleryInfo != null && newPhotoGalleryInfo.length > 0) {
				if (photoGalleryInfo != null && photoGalleryInfo.length > 0) {
					Vector<PhotoGalleryInfo> filteredPhoto = new Vector<PhotoGalleryInfo>();

					// newly added photo will be the first listed
					for (int i = 0; i < newPhotoGalleryInfo.length; i++) {
						if (newPhotoGalleryInfo[i] != null && newPhotoGalleryInfo[i].mphotofilename != null && !isPhotoExist(newPhotoGalleryInfo[i].mphotofilename)) {
							filteredPhoto.add(newPhotoGalleryInfo[i]);
						}
					}

					for (int i = 0; i < photoGalleryInfo.length; i++) {
						if (photoGalleryInfo[i] != null && !filteredPhoto.contains(photoGalleryInfo[i])) {
							filteredPhoto.add(photoGalleryInfo[i]);
						}
					}

					int newSize = filteredPhoto.size();
					PhotoGalleryInfo[] newFavoritesInfo = new PhotoGalleryInfo[newSize];

					for (int i = 0; i < newSize; i++) {
						newFavoritesInfo[i] = filteredPhoto.get(i);
					}

					if (newFavoritesInfo != null && newFavoritesInfo.length > 0) {
						setPhotoGalleryInfo(newFavoritesInfo);
					}
				} else {
					setPhotoGalleryInfo(newPhotoGalleryInfo);
				}
			}
		} catch (Exception ex) { }
	}
}
