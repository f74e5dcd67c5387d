/*
 * Turns a list of image file paths into thumbnails for a Gallery, decoding each file and scaling
 * it to 96 pixels high with rounded corners while keeping its aspect ratio. A static list of path
 * strings is shared by every instance; each getView call also adds its path to
 * MemberInfo.IAADAPTER's list unless an equal entry is already there, so that list gathers the
 * paths that have been shown. A view holder kept in the inflated layout's tag owns the ImageView
 * that getView returns.
 */
package com.talrivan.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.model.MemberInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.ImageHelper;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter
{

   /**
    * Static, so every ImageAdapter reads and appends to the same list.
    */
   public static ArrayList<String> mFileList = new ArrayList<String>();

   private LayoutInflater mInflater;

   private List<String> FileList;

   /**
    * Background resource read from the first GalleryTheme attribute, or 0 when it is not set.
    */
   private int mGalleryItemBackground;

   /**
    * FileList stays null here, so getCount returns 0.
    */
   public ImageAdapter(LayoutInflater mInflater)
   {
      this.mInflater = mInflater;

   }

   public ImageAdapter(Context c, List<String> fList)
   {
      mInflater = LayoutInflater.from(c);
      FileList = fList;

      // The TypedArray is recycled right after its one value is read.
      TypedArray attr = c.obtainStyledAttributes(R.styleable.GalleryTheme);
      mGalleryItemBackground = attr.getResourceId(0, 0);
      attr.recycle();
   }

   /**
    * Reads from the shared static list, not from FileList.
    */
   public String getFileListItem(int position)
   {
      return mFileList.get(position);
   }

   public void addFileListItem(String fileList)
   {
      mFileList.add(fileList);
   }

   public int getCount()
   {
      return FileList != null ? FileList.size() : 0;
   }

   public Object getItem(int position)
   {
      // The item is just its position.
      return position;
   }

   public long getItemId(int position)
   {
      return position;
   }

   public View getView(int position, View convertView, ViewGroup parent)
   {
      ViewHolder holder;
      final int lastPost = position;

      // Inflates the gallery layout once and keeps a 150x100 FIT_XY image view in the holder
      // stored as its tag.
      if (convertView == null)
      {
         if (mInflater != null)
         {
            convertView = mInflater.inflate(R.layout.gallery, null);
         }
         holder = new ViewHolder();

         if (convertView != null)
         {
            holder.gallery = (Gallery) convertView.findViewById(R.id.gallery);
            holder.imageView = new ImageView(Init.instance);
            holder.imageView.setLayoutParams(new Gallery.LayoutParams(150, 100));
            holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.imageView.setBackgroundResource(mGalleryItemBackground);
            convertView.setTag(holder);
         }
      }
      else
      {
         holder = (ViewHolder) convertView.getTag();
      }
      boolean found = false;
      // Linear scan of IAADAPTER's list; the path is added only when no equal entry exists, so
      // repeated calls add no duplicates.
      if (MemberInfo.IAADAPTER.getCount() > 0)
      {

         for (int i = 0; i < MemberInfo.IAADAPTER.getCount(); i++)
         {
            if ((MemberInfo.IAADAPTER.getFileListItem(i) != null) && (FileList.get(lastPost) != null)
               && MemberInfo.IAADAPTER.getFileListItem(i).equals(FileList.get(lastPost).toString()))
            {
               found = true;
               break;
            }
         }
      }

      if (!found && FileList.get(lastPost) != null)
      {
         MemberInfo.IAADAPTER.addFileListItem(FileList.get(lastPost).toString());
      }

      // The path shown is this adapter's own entry at that position.
      if (FileList.get(lastPost) != null)
      {
         // The full file is decoded on every call, and the source bitmap is recycled once the
         // thumbnail exists.
         Bitmap bitmapTemp = ImageHelper.decodeFile(FileList.get(lastPost));
         if (bitmapTemp != null)
         {
            // The width keeps the aspect ratio at height 96, e.g. 400x300 gives ratio 1.33 and a
            // 128x96 thumbnail.
            Float width = new Float(bitmapTemp.getWidth());
            Float height = new Float(bitmapTemp.getHeight());
            Float ratio = width / height;
            Bitmap bm = null;

            bm = IMService.imageHelperSE.exe(new ImageHelper.ImageHelperSerialExecutor.Params(null, bitmapTemp,
               (int) (96 * ratio), 96, 360, false, false, "getRoundedCornerBitmap", false));
            if (!bitmapTemp.isRecycled())
            {
               bitmapTemp.recycle();
            }
            if (bm != null)
            {
               holder.imageView.setImageBitmap(bm);

            }
         }
      }

      // Returns the holder's image view, not the inflated layout.
      return holder.imageView;
   }

   class ViewHolder
   {
      Gallery gallery;

      ImageView imageView;
   }
}
