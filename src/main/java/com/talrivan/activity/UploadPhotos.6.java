package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.service.IMService;
import com.talrivan.util.ImageHelper;
import com.talrivan.util.ImageUtil;
import com.talrivan.util.RealPathUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("UseValueOf")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UploadPhotos extends Activity{
	private TextView textView00;
	private TextView textView01;
	private TextView textView02;
	private Spinner  intent;
	
	private String   selectedPath1;
	private String   selectedPath2;
	private String   selectedPath3;
	
	private Bitmap 	 b;
	
	/**
	 * req_code must be 1, 2 or 3 for onActivityResult to fill a slot; other codes are ignored. Any
	 * failure to start the chooser is swallowed, so nothing happens.
	 */
	public void openGallery(int req_code)
	{
		try{
			// This local shadows the Spinner field of the same name.
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, this.getResources().getString(R.string.select_picture)), req_code);
		}catch(Exception e){}
	}

	/**
	 * Returns "NONE", not null, when the query fails, returns no row or the cursor is null,
	 * because every exception is swallowed. Callers test for "NONE".
	 */
	public String getPath(Uri uri)
	{
		String path = "NONE";
		try {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		}catch(Exception es){}
		
		return path;
	}

	@SuppressLint("NewApi")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {	
        // Any exception thrown below reaches the outer catch and silently drops the whole result.
        // Earlier assignments to a selectedPath field are not rolled back.
        if (resultCode == RESULT_OK) 
        {
        	try {
	        	// In this branch a file path is resolved through RealPathUtil for the running SDK
	        	// level. In the other branch it comes from the MediaStore DATA column via getPath.
	        	if(MultiPurposeTab.tabletSize == false)
	        	{
	        		String   path  = null;
	        			     
	        		if (Build.VERSION.SDK_INT < 11) path = RealPathUtil.getRealPathFromURI_BelowAPI11(UploadPhotos.this, data.getData());
	        		else if (Build.VERSION.SDK_INT < 19) path = RealPathUtil.getRealPathFromURI_API11to18(UploadPhotos.this, data.getData());
	        		else path = RealPathUtil.getRealPathFromURI_API19(UploadPhotos.this, data.getData());
	        			        		
	        		// A null or empty path leaves every slot unchanged.
	        		if(path != null && !path.equals(""))
	        		{
	        			Uri selectedImageUri = Uri.fromFile(new File(path));
	        			if(selectedImageUri != null && !selectedImageUri.equals(""))
	        			{        	
	        				if (Build.VERSION.SDK_INT >= 19) {
	        	                int takeFlags = data.getFlags();
	        	                // Only the read and write grant bits are passed on, because
	        	                // takePersistableUriPermission accepts no other flags. If the call
	        	                // throws, the outer catch ends processing.
	        	                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	        	                getContentResolver().takePersistableUriPermission(selectedImageUri, takeFlags);
	        	            }
	        				
	        				Bitmap photo1 = null;
	        				
	        				if(requestCode == 1)
	        				{
	        					// The slot's path is stored before decoding. It stays set even if
	        					// decoding or display then fails.
	        					selectedPath1 = path;
	        					Log.d("UploadPhotos", "selectedPath1 : "+selectedPath1);
	        				
	        					if(selectedPath1 != null && !selectedPath1.equals("NONE") && textView00 != null && selectedImageUri != null)
		        				{
		        					try {
		        						photo1 = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImageUri));
		        					
		        						if(photo1 != null)
		        						{
		        							// Orientation is corrected from the original content
		        							// Uri, not from the file Uri built from the path.
		        							photo1 = ImageUtil.getCorrectlyOrientedImage(this, data.getData(), 100, photo1);
		        							if(photo1 != null)
				        					{				        					
				        						textView00.setText("");				        						
				        					
				        						BitmapDrawable ob00 = new BitmapDrawable(ImageHelper.getRoundedCornerBitmap(photo1, 100, 100, 360, false));
				        						if(ob00 != null)
				        						{
				        							textView00.setBackground(ob00);
				        							
				        							// The path is replaced by the cache copy's path. It
				        							// becomes null if storage is not mounted or the copy
				        							// failed.
				        							selectedPath1 = saveGalaryImageOnKitkat(selectedPath1, data.getData());
				        							Log.d("UploadPhotos", "selectedPath1 : "+selectedPath1);
				        						}
				        					}
		        						}		        						
		        					}catch (FileNotFoundException e) {}
		        				}
	        				}
	        				
	        				if(requestCode == 2)
	        				{
	        					selectedPath2 = path;
	        					Log.d("UploadPhotos", "selectedPath2 : "+selectedPath2);
	        					
		        				if(selectedPath2 != null && !selectedPath2.equals("NONE") && textView01 != null && selectedImageUri != null)
		        				{
		        					try {
		        						photo1 = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImageUri));
		        					
		        						if(photo1 != null)
		        						{	
		        							photo1 = ImageUtil.getCorrectlyOrientedImage(this, data.getData(), 100, photo1);
		        							if(photo1 != null){
			        							textView01.setText("");
				        					
			        							BitmapDrawable ob00 = new BitmapDrawable(ImageHelper.getRoundedCornerBitmap(photo1, 100, 100, 360, false));
			        							
			        							if(ob00 != null)
				        						{
			        								textView01.setBackground(ob00);
			        								
			        								selectedPath2 = saveGalaryImageOnKitkat(selectedPath2, data.getData());			        								
			        								Log.d("UploadPhotos", "selectedPath2 : "+selectedPath2);
				        						}
		        							}
		        						}		        						
		        					}catch (FileNotFoundException e) {}
		        				}
	        				}
	        				
	        				if(requestCode == 3)
	        				{
	        					selectedPath3 = path;
	        					Log.d("UploadPhotos", "selectedPath3 : "+selectedPath3);
	        					
		        				if(selectedPath3 != null && !selectedPath3.equals("NONE") && textView02 != null && selectedImageUri != null)
		        				{
		        					try {
		        						photo1 = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImageUri));
		        					
		        						if(photo1 != null)
		        						{
		        							photo1 = ImageUtil.getCorrectlyOrientedImage(this, data.getData(), 100, photo1);
		        							if(photo1 != null)
				        					{
				        						textView02.setText("");
				        						
				        						BitmapDrawable ob00 = new BitmapDrawable(ImageHelper.getRoundedCornerBitmap(photo1, 100, 100, 360, false));
				        						if(ob00 != null)
				        						{
				        							textView02.setBackground(ob00);
				        							
				        							selectedPath3 = saveGalaryImageOnKitkat(selectedPath3, data.getData());
				        							Log.d("UploadPhotos", "selectedPath3 : "+selectedPath3);
				        						}
				        					}
		        						}		        						
		        					}catch (FileNotFoundException e) {}
		        				}
	        				}
	        			}
	        		}
	        	}
	        	
	        	else
	        	{
	        		// This branch decodes the content Uri directly and applies no orientation
	        		// correction.
	        		Uri selectedImageUri = data.getData();
	        		
	        		Bitmap photo2 = null;
	        		
	        		if(requestCode == 1)
    				{
	        			selectedPath1 = getPath(selectedImageUri);
	        			Log.d("UploadPhotos", "selectedPath1 : "+selectedPath1);
	        				
	        			if(selectedPath1 != null && !selectedPath1.equals("NONE") && textView00 != null && selectedImageUri != null)
	        			{
	        				try {
	        					photo2 = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImageUri));
	        					
	        					if(photo2 != null)
	        					{
	        						textView00.setText("");
	        						
	        						BitmapDrawable ob00 = new BitmapDrawable(ImageHelper.getRoundedCornerBitmap(photo2, 100, 100, 360, false));
	        						if(ob00 != null)
	        						{
	        							// Here the copy is made before the background is set. In
	        							// the other branch it is made after.
	        							selectedPath1 = saveGalaryImageOnKitkat(selectedPath1, data.getData());
	        							
	        							textView00.setBackground(ob00);
	        						}
	        					}
	        				
	        				}catch (FileNotFoundException e) {}
	        				
	        				Log.d("UploadPhotos", "selectedPath1: "+selectedPath1);
	        			}
    				}
	        		
	        		if(requestCode == 2)
    				{
	        			selectedPath2 = getPath(selectedImageUri);
	        			Log.d("UploadPhotos", "selectedPath2 : "+selectedPath2);
	        			
	        			if(selectedPath2 != null && !selectedPath2.equals("NONE") && textView01 != null && selectedImageUri != null)
	        			{
	        				try {
	        					photo2 = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImageUri));
	        					
	        					if(photo2 != null)
	        					{
	        						textView01.setText("");
	        						
	        						BitmapDrawable ob00 = new BitmapDrawable(ImageHelper.getRoundedCornerBitmap(photo2, 100, 100, 360, false));
	        						if(ob00 != null)
	        						{
	        							selectedPath2 = saveGalaryImageOnKitkat(selectedPath2, data.getData());
	        							
	        							textView01.setBackground(ob00);
	        						}
	        					}
	        				}
	        				catch (FileNotFoundException e) {}
	        				
	        				Log.d("UploadPhotos", "selectedPath2: "+selectedPath2);
	        			}
    				}
	        		
	        		if(requestCode == 3)
    				{
	        			selectedPath3 = getPath(selectedImageUri);
	        			Log.d("UploadPhotos", "selectedPath3 : "+selectedPath3);
	        			
	        			if(selectedPath3 != null && !selectedPath3.equals("NONE") && textView02 != null && selectedImageUri != null)
	        			{
	        				try {
	        					photo2 = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImageUri));
	        					
	        					if(photo2 != null)
	        					{
	        						textView02.setText("");
	        						
	        						BitmapDrawable ob00 = new BitmapDrawable(ImageHelper.getRoundedCornerBitmap(photo2, 100, 100, 360, false));
	        						if(ob00 != null)
	        						{
	        							selectedPath3 = saveGalaryImageOnKitkat(selectedPath3, data.getData());
	        							
	        							textView02.setBackground(ob00);
	        						}
	        					}
	        				
	        				}catch (FileNotFoundException e) {}
	        				
	        				Log.d("UploadPhotos", "selectedPath3: "+selectedPath3);
	        			}
    				}
	        	}
	        	
        	}catch(Exception e){}
        }
    }
	
	/* Copies the picked image into the cache directory and stores a processed copy in the bitmap cache;
	 * returns the copy's path, or null when storage is not mounted or copying failed. */
	private String saveGalaryImageOnKitkat(String path, Uri pathUri)
	{
		// The name comes from the current time in milliseconds. Two saves in the same millisecond
		// share one file, and the second overwrites the first. The same name is the key in
		// Init.bitmapCache.
		File       	     outPut      = new File(IMService.CACHE_DIR, String.valueOf(System.currentTimeMillis()) + ".png");
		Bitmap     	     alterBitmap;
		
		FileInputStream   fis     = null;
		FileOutputStream  fos     = null;
		
		try {
			// Returns before any file is created. The finally block still runs, but its mounted
			// check normally fails too.
			if(!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
			{
				return null;
			}
			
			outPut.createNewFile();
			// The copy holds the source bytes unchanged, whatever their format. The .png suffix
			// does not imply a conversion.
			fis = new FileInputStream(path); 
			fos = new FileOutputStream(outPut);
			
			int      byteRead = 0;
			byte[]   buf      = new byte[1];
			 
			// read returns -1 at end of file, which ends the loop.
			while((byteRead = fis.read(buf))>0)
			{ 
			       fos.write(buf, 0, byteRead);  
			}
			
			// This value is fixed before finally runs. Nothing in finally changes what the caller
			// receives.
			return outPut.getAbsolutePath();
		}
		
		catch(Exception ess)
		{
			ess.printStackTrace();
			return null;
		}
		
		finally
		{
			// Both streams are closed before the decode below, so it reads a fully written file.
			// After a failed copy the file may be partial or empty, and decoding then yields null
			// with nothing cached.
			if(fis != null)
			{
				try{
					fis.close();
				}
				catch(IOException e)
				{
				
				}
			}
			
			if(fos != null)
			{
				try{
					fos.close();
				}
				catch(IOException e)
				{
				
				}
			}
			
			if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
			{
				try { 		
					Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(outPut));
				
					if(bitmap != null)
					{
						// The cached image is a 512 by 512 version of the copy, corrected for
						// orientation using the original Uri.
						alterBitmap = ImageHelper.getRoundedCornerBitmap(bitmap, 512, 512, 0, false);
						if(alterBitmap != null)
						{
							try{
								alterBitmap = ImageUtil.getCorrectlyOrientedImage(this, pathUri, 512, alterBitmap);
								if(alterBitmap != null)
								{
									java.io.ByteArrayOutputStream bos = new ByteArrayOutputStream();
									alterBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
								
									try {
										bos.flush();
										bos.close();
									}catch(IOException e){}
								
									// The cache stores alterBitmap itself under the copy's file
									// name. The JPEG bytes written to bos are not used.
									Init.bitmapCache.save(outPut.getName(), alterBitmap);
								}
							}catch(Exception e){}
						}
					} 
					
				} catch (FileNotFoundException e) {}
			}
		}
	}
}
