/*
 * Static helpers for local files: list a directory's names in an optional case-insensitive order,
 * copy a file by path or by File, write a string as UTF-8, and read a text file back as one
 * string. Each method reports failure through its return value (null or false) and a log line
 * instead of throwing, so callers must check the result. The String overload of copyFile checks
 * that the source exists and applies the replace flag, then hands off to the File overload, which
 * does the channel transfer.
 */
package com.teltevik.service.utils;

import com.teltevik.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileUtils {

	private static final String TAG = "TeltevikFileUtils";

	/**
	 * The sign of order picks the sorting: zero keeps the order dir.list() gives, positive sorts
	 * ascending ignoring case, and negative sorts the same way and then reverses, so names "b",
	 * "A", "c" with a negative order give c, b, A. Returns null, not an empty list, when the path
	 * is not a directory or cannot be listed.
	 */
	public static List<String> getFileNames(String pathToDir, int order) {

		List<String> result = null;
		List<String> fileNameList = new ArrayList<>();

		File dir = new File(pathToDir);

		if (dir.exists() && dir.isDirectory()) {
			String[] fileNamesArr = dir.list();
			if (fileNamesArr == null) {
				Log.w(true, TAG, "Could not get listing of files in dir: " + dir);
			} else {
				// Arrays.asList gives a fixed-size list backed by the array, which sort and
				// reverse may reorder in place but which cannot grow.
				fileNameList = Arrays.asList(fileNamesArr);
				if (order != 0) {
					Collections.sort(fileNameList, String.CASE_INSENSITIVE_ORDER);
					if (order < 0) {
						Collections.reverse(fileNameList);
					}
				}
				result = fileNameList;
			}
		} else {
			Log.w(true, TAG, "Invalid dir path: " + dir);
		}

		return result;
	}

	/**
	 * Returns false without copying when the source is missing, or when the destination exists and
	 * replace is false; with replace true an existing destination is deleted first.
	 */
	public static boolean copyFile(String srcFilePath, String destFilePath, boolean replace) {

		boolean success = false;

		Log.i(TAG, "Copying file from: " + srcFilePath + "to: " + destFilePath);

		try {
			File srcFile = new File(srcFilePath);
			if (!srcFile.exists()) {
				Log.e(true, TAG, "Source file doesn't exist");
			} else {
				File destFile = new File(destFilePath);
				if (destFile.exists()) {
					if (replace) {
						Log.v(TAG, "Source file exists, deleting");
						destFile.delete();
					} else {
						Log.w(true, TAG, "Source file exists, and not deleting");
						return success;
					}
				}
				success = copyFile(srcFile, destFile);
			}
		} catch (SecurityException e) {
			Log.e(true, TAG, "Could not copy file: ", e);
		}

		return success;
	}

	/**
	 * Maps the whole source read-only and writes that buffer to the destination in one write call;
	 * FileOutputStream creates the destination or truncates an existing one. On an IOException,
	 * each channel that was opened gets closed and false is returned.
	 */
	public static boolean copyFile(File srcFile, File dstFile) {
		FileChannel in = null;
		FileChannel out = null;

		boolean success = false;
		Log.i(TAG, "Copying file from: " + srcFile.getAbsolutePath() + "to: " + dstFile.getAbsolutePath());

		try {
			in = new FileInputStream(srcFile).getChannel();
			out = new FileOutputStream(dstFile).getChannel();

			long size = in.size();
			MappedByteBuffer buf = in.map(FileChannel.MapMode.READ_ONLY, 0, size);

			out.write(buf);

			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			success = true;
		} catch (IOException e) {
			Log.e(true, TAG, "Could not copy file: ", e);
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					Log.e(true, TAG, "Could not close in channel: ", ex);
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					Log.e(true, TAG, "Could not close out channel: ", ex);
				}
			}
			success = false;
		}

		return success;
	}

	/**
	 * Overwrites any existing content with the UTF-8 bytes of data; createNewFile is only reached
	 * for a missing file. FileNotFoundException is caught before IOException because it is a
	 * subclass, so the order of the catch blocks matters.
	 */
	public static boolean saveDataToFile(File destFile, String data) {
		boolean success = true;

		Log.v(TAG, "saving data to file: " + destFile.getAbsolutePath() + ". Data is: " + data);

		BufferedOutputStream outputStreamWriter = null;

		try {
			if (!destFile.exists()) {
				Log.v(TAG, "Creating file");
				destFile.createNewFile();
			}
			outputStreamWriter = new BufferedOutputStream(new FileOutputStream(destFile));
			outputStreamWriter.write(data.getBytes("UTF-8"));
			outputStreamWriter.flush();
			outputStreamWriter.close();
		} catch (FileNotFoundException e) {
			Log.e(true, TAG, "Could not save data to file cause it was not found: ", e);
			success = false;
		} catch (IOException e) {
			Log.e(true, TAG, "Could not save data to file.", e);
			if (outputStreamWriter != null) {
				try {
					outputStreamWriter.close();
				} catch (IOException ex) {
					Log.e(true, TAG, "Could not close output stream", ex);
				}
			}
			success = false;
		}
		return success;
	}

	/**
	 * Reads with the platform default charset and appends lines without their terminators, so a
	 * file holding "a", a newline and "b" yields "ab". An empty file yields "" and any read error
	 * yields null.
	 */
	public static String getFileContent(File file) {

		String fileContent = null;

		FileInputStream fis = null;
		InputStreamReader is = null;
		BufferedReader bufferedreader = null;

		try {
			fis = new FileInputStream(file);
			is = new InputStreamReader(fis);
			bufferedreader = new BufferedReader(is);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = bufferedreader.readLine()) != null) {
				sb.append(line);
			}
			fis.close();
			is.close();
			bufferedreader.close();
			fileContent = sb.toString();
		} catch (IOException e) {
			Log.e(true, TAG, "Could not get file content: " + file.getAbsolutePath(), e);
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
					Log.e(true, TAG, "Could not close input stream", ex);
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					Log.e(true, TAG, "Could not close input stream reader", ex);
				}
			}

			if (bufferedreader != null) {
				try {
					bufferedreader.close();
				} catch (IOException ex) {
					Log.e(true, TAG, "Could not close buffered reader", ex);
				}
			}
			fileContent = null;
		}

		return fileContent;
	}
}
