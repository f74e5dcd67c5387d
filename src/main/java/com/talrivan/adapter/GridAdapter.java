/*
 * Builds the cells of a member grid from an array of SpotlightInfo entries, making a fresh
 * RelativeLayout for each position with a round avatar, a circle frame, an online-status icon and
 * a heart badge showing the interest count. setSpotlightList supplies the data, switches to a
 * single-entry mode when the array holds exactly one member, broadcasts that state and asks the
 * grid to redraw. getView first looks for a cached rounded bitmap in Init.bitmapCache; on a miss
 * it shows a placeholder and, two seconds later, a default face chosen by the member's sex, and it
 * records the view in spotlightHM. Bitmaps are handed to Init.threadPool through PhotoToLoad,
 * delayed steps run on Init.handler, and tapping an avatar opens Profile with that member's
 * fields.
 */
package com.talrivan.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.activity.MemberList;
import com.talrivan.activity.MultiPurposeTab;
import com.talrivan.activity.Profile;
import com.talrivan.model.SpotlightInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.FormatNumber;
import com.talrivan.util.ImageManager;
import com.talrivan.util.PhotoToLoad;

import java.util.HashMap;

@TargetApi(16)
public class GridAdapter extends BaseAdapter
{

   private final String name;

   private Context ctx;

   private SpotlightInfo[] spotlight;

   /**
    * Maps each avatar ImageView that had no cached bitmap when it was built to its member;
    * replaced with an empty map on every setSpotlightList call.
    */
   private HashMap<ImageView, SpotlightInfo> spotlightHM;

   private HashMap<ImageView, SpotlightInfo> currSpotlightHM;

   /**
    * True while the list holds exactly one member; it disables items, changes the placeholder and
    * suppresses the status icon and heart badge.
    */
   private boolean newMatch = false;

   /**
    * Side length in pixels of each cell and of the cached avatar, 60 on phones and 128 on tablets;
    * it is also part of the bitmap cache key.
    */
   private int pixel = 60;

   /**
    * Corner radius passed to the rounded-bitmap helper and used in the cache key.
    */
   private int round = 360;

   /**
    * Sizes of the status icon and heart badge, the badge text size and the badge text top padding;
    * the constructor enlarges them for tablets.
    */
   private int onlineImg = 16;

   private int love = 21;

   private int lovetxt = 6;

   private int lovepd = 2;

   /**
    * Suffix added to cache keys so phone and tablet avatars are cached apart, e.g.
    * loadBitmap_<user>_60_360 on a phone versus loadBitmap_<user>_tablet_128_360 on a tablet.
    */
   private String postfix = "";

   /**
    * setSpotlightList overwrites this value, so after the first list phone cells also use
    * userface_default rather than the spinner set here.
    */
   private int userfaceLoading = R.drawable.spinner;

   private String userfaceLoadingStr = "userface_loading_small";

   /**
    * Set when the list leaves single-entry mode; cells are then created invisible and shown 10 ms
    * later, until the last position has been drawn.
    */
   private boolean delayLoad = false;

   /**
    * Reassigned by each cell that shows a heart badge, so it refers only to the most recent one.
    */
   private RelativeLayout pixelRelativeLayout;

   public GridAdapter(Context c)
   {
      this.ctx = c;

      this.name = this.getClass().getSimpleName();
      // The tablet layout uses larger cells and overlays and its own cache key suffix and
      // placeholder.
      if (MultiPurposeTab.tabletSize)
      {
         pixel = 128;
         onlineImg = 20;
         love = 42;
         lovetxt = 12;
         lovepd = 1;
         postfix = "_tablet";
         userfaceLoading = R.drawable.userface_default;
         userfaceLoadingStr = "userface_loading_big";
      }

   }

   public void setParams(SpotlightInfo[] spotlightInfo, HashMap<ImageView, SpotlightInfo> spotlightHM)
   {
      this.currSpotlightHM = spotlightHM;
   }

   /**
    * In single-entry mode no item is enabled, so the grid does not treat the lone avatar as a
    * selectable item.
    */
   public boolean areAllItemsEnabled()
   {
      boolean ret;
      ret = !newMatch;
      return ret;
   }

   /**
    * Same rule per position: every position is disabled while newMatch holds.
    */
   public boolean isEnabled(int i)
   {
      boolean ret;
      ret = !newMatch;
      return ret;
   }

   public void setSpotlightList(SpotlightInfo[] spotlight)
   {
      // Remembered so that the switch from single to multi mode can be detected below.
      boolean currNewMatch = newMatch;

      // Exactly one entry turns single-entry mode on; a null, empty or multi-entry array turns it
      // off.
      if (spotlight != null && spotlight.length == 1)
      {
         newMatch = true;
         userfaceLoading = R.drawable.transparent;
      }
      else
      {
         newMatch = false;
         userfaceLoading = R.drawable.userface_default;
      }

      // delayLoad is set only on the change from one entry to several, e.g. 1 then 12 entries; 12
      // then 12 or 0 then 12 leave it false.
      if (!newMatch && currNewMatch)
      {
         delayLoad = true;
      }
      else
      {
         delayLoad = false;
      }
      // A new map each time, so entries from the previous list are dropped.
      spotlightHM = new HashMap<ImageView, SpotlightInfo>();
      this.spotlight = spotlight;
      // The broadcast tells receivers whether the grid now shows a single member, and adds that
      // member's username when it is known.
      Intent i = new Intent("Is Single Grid");
      i.putExtra("isSingle", newMatch);
      if ((newMatch) && (spotlight != null) && (spotlight.length == 1))
      {
         SpotlightInfo s = this.getItem(0);
         if ((s != null) && (s.musername != null))
         {
            i.putExtra("username", s.musername);
         }
      }
      ctx.sendBroadcast(i);
      // Makes the grid call getView again against the new array.
      notifyDataSetChanged();
   }

   public int getCount()
   {
      return spotlight != null ? spotlight.length : 0;
   }

   public SpotlightInfo getItem(int position)
   {
      // Only the upper bound is checked: positions past the end give null.
      return spotlight != null && position < spotlight.length ? spotlight[position] : null;
   }

   public long getItemId(int position)
   {
      // Every item reports id 0, so ids cannot tell items apart.
      return 0;
   }

   /**
    * convertView is ignored and a new view tree is built on every call, so nothing carries over
    * between cells.
    */
   public View getView(final int position, View convertView, ViewGroup parent)
   {

      boolean add = false;

      final RelativeLayout relativeLayout = new RelativeLayout(ctx);

      // Hidden until the delayed reveal at the end of this method.
      if (delayLoad)
      {
         relativeLayout.setVisibility(View.INVISIBLE);
      }

      // In landscape, positions 32 and above get an empty cell, so at most 32 avatars are drawn
      // there.
      if (position >= 32 && ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
      {
         return relativeLayout;
      }

      final ImageView imageView = new ImageView(ctx);
      // An indeterminate spinner, used only for a cache miss outside single-entry mode.
      final ProgressBar progressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyle);
      progressBar.setProgress(50);
      progressBar.setIndeterminate(true);

      progressBar.setIndeterminateDrawable(ImageManager.getDrawable("spinner", R.drawable.spinner));
      progressBar.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.splash_spinner));

      ImageView onlineStatusView = new ImageView(ctx);

      ImageView redloveView = new ImageView(ctx);

      TextView countView = new TextView(ctx);

      if (spotlight != null && spotlight[position] != null)
      {

         // The key combines username, device suffix, size and radius, so it has to match the key
         // under which the avatar was cached.
         Bitmap b = Init.bitmapCache.getBitmap("loadBitmap_" + spotlight[position].musername + postfix
            + "_" + pixel + "_" + round, 0, 0);

         // A recycled bitmap counts as a miss.
         if (b != null && !b.isRecycled())
         {
            Init.threadPool.submit(new PhotoToLoad(b, imageView));
         }
         else
         {
            // add marks a cache miss; it drives the spinner, the default-face fallback and the
            // spotlightHM entry.
            add = true;
            if (!newMatch)
            {
               Init.threadPool.submit(new PhotoToLoad(ImageManager.getRoundedCornerBitmap(
                  userfaceLoadingStr + postfix, userfaceLoading, pixel, pixel, round, true), imageView));
            }
            else
            {
               // Single-entry mode shows a blank image instead of a placeholder.
               imageView.setImageResource(R.drawable.blank);
            }
         }

         // Multi mode centers the photo inside the cell; single mode scales it to fit and makes
         // the whole cell non-clickable.
         if (!newMatch)
         {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
         }
         else
         {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (relativeLayout != null)
            {
               relativeLayout.setClickable(false);
            }
         }
         imageView.setAdjustViewBounds(true);
         // The photo is two pixels smaller than the cell (58 of 60 on a phone) and is added before
         // the circle frame, which is drawn over it at full size.
         imageView.setLayoutParams(new AbsListView.LayoutParams(pixel - 2, pixel - 2));
         RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixel - 2, pixel - 2);
         params.addRule(RelativeLayout.CENTER_IN_PARENT);
         relativeLayout.addView(imageView, params);

         ImageView circleView = new ImageView(ctx);
         circleView.setImageResource(R.drawable.circle);
         circleView.setScaleType(ImageView.ScaleType.FIT_CENTER);
         circleView.setAdjustViewBounds(true);
         circleView.setLayoutParams(new AbsListView.LayoutParams(pixel, pixel));
         RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(pixel, pixel);
         params2.addRule(RelativeLayout.CENTER_IN_PARENT);
         relativeLayout.addView(circleView, params2);

         // spotlight[position] is read at tap time, so the profile comes from whatever array is
         // current then, not necessarily the one this cell was built from.
         imageView.setOnClickListener(new View.OnClickListener()
         {

            public void onClick(View view)
            {

               Intent i = new Intent(ctx, Profile.class);
               i.putExtra("musername", spotlight[position].musername);

               i.putExtra("msex", spotlight[position].msex);
               i.putExtra("monlinestatus", spotlight[position].monlinestatus);
               i.putExtra("mheadline", spotlight[position].mheadline);
               i.putExtra("maboutuser", spotlight[position].maboutuser);
               i.putExtra("mage", spotlight[position].mage);
               i.putExtra("mstate", spotlight[position].mstate);
               i.putExtra("mcity", spotlight[position].mcity);
               i.putExtra("mcountry", spotlight[position].mcountry);
               i.putExtra("muserstatus", spotlight[position].muserstatus);
               i.putExtra("mphotoapproval", spotlight[position].mphotoapproval);
               i.putExtra("mfromage", spotlight[position].mfromage);
               i.putExtra("mtoage", spotlight[position].mtoage);
               i.putExtra("mrelationship", spotlight[position].mrelationship);
               i.putExtra("mbodytype", spotlight[position].mbodytype);
               i.putExtra("methnic", spotlight[position].methnic);
               i.putExtra("mreligious", spotlight[position].mreligious);
               i.putExtra("mheight", spotlight[position].mheight);
               i.putExtra("msmoke", spotlight[position].msmoke);
               i.putExtra("mdrink", spotlight[position].mdrink);
               i.putExtra("mexercise", spotlight[position].mexercise);
               i.putExtra("mdiet", spotlight[position].mdiet);
               i.putExtra("mintent", spotlight[position].mintent);
               i.putExtra("meducation", spotlight[position].meducation);
               i.putExtra("moccupation", spotlight[position].moccupation);
               i.putExtra("msign", spotlight[position].msign);
               i.putExtra("mbodyarts", spotlight[position].mbodyarts);
               i.putExtra("mhavekids", spotlight[position].mhavekids);
               i.putExtra("mwantkids", spotlight[position].mwantkids);
               i.putExtra("minterest", spotlight[position].minterest);
               i.putExtra("mlanguages", spotlight[position].mlanguages);
               i.putExtra("allowshare", spotlight[position].allowshare);
               // The favourite flag comes from Init.loadedLove, keyed by username.
               i.putExtra("mfavorites", Init.loadedLove.get(spotlight[position].musername));
               i.putExtra("activity", MemberList.class.getSimpleName());
               // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing Profile in the
               // task and delivers the intent to it.
               ctx.startActivity(new Intent(i).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }

         });
         String msex = null;
         // Cache miss in multi mode: show a 15x15 spinner, then after 2000 ms swap in a default
         // face.
         if (add && !newMatch)
         {
            RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(15, 15);
            rParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            relativeLayout.addView(progressBar, rParams);
            // After a short delay, replace the spinner with a default face matching the member's sex
            Init.handler.postDelayed(new Runnable()
            {

               public void run()
               {
                  // Any exception while building the face, including a failed BitmapDrawable cast,
                  // is swallowed and the spinner stays.
                  try
                  {
                     String msex = null;
                     // Reads the member when the task runs, two seconds after the cell was built.
                     if (spotlight != null && spotlight[position] != null && spotlight[position].msex != null)
                     {
                        msex = spotlight[position].msex;
                     }
                     Bitmap b = null;
                     // Male and Female pick gendered faces; any other or missing value uses
                     // userface_default, all at 96x96 with radius 360.
                     if (msex != null && msex.equals("Male"))
                     {
                        b = ImageManager.getRoundedCornerBitmap("userface_man_big",
                           ((BitmapDrawable) ImageManager.getDrawable("userface_man_big", R.drawable.userface_man_big)).getBitmap(),
                           96, 96, 360, false, false);
                     }
                     else if (msex != null && msex.equals("Female"))
                     {
                        b = ImageManager.getRoundedCornerBitmap("userface_woman_big",
                           ((BitmapDrawable) ImageManager.getDrawable("userface_woman_big",
                              R.drawable.userface_woman_big)).getBitmap(), 96, 96, 360, false, false);
                     }
                     else
                     {
                        b = ImageManager.getRoundedCornerBitmap("userface_default",
                           ImageManager.getBitmap("userface_default", R.drawable.userface_default),
                           96, 96, 360, false, false);
                     }

                     // The spinner is removed only when a bitmap was produced.
                     if (b != null)
                     {
                        progressBar.clearAnimation();
                        progressBar.setVisibility(View.GONE);
                        relativeLayout.removeView(progressBar);
                        Init.threadPool.submit(new PhotoToLoad(b, imageView));
                     }
                  }
                  catch (Exception e)
                  {}
               }
            }, 2000);
         }
         else
         {
            // Reached on a cache hit or in single-entry mode.
            if (spotlight != null && spotlight[position] != null && spotlight[position].msex != null)
            {
               msex = spotlight[position].msex;
            }
            // On a miss, a member whose sex is Female or Male gets a gendered header image;
            // otherwise b keeps the value read from the cache.
            if (add && msex != null && msex.equals("Female"))
            {
               b = ImageManager.getRoundedCornerBitmap("headerimg_woman", R.drawable.userface_woman_big, 96, 96,
                  360, true);
            }
            else if (add && msex != null && msex.equals("Male"))
            {
               b = ImageManager.getRoundedCornerBitmap("headerimg_man", R.drawable.userface_man_big, 96, 96, 360,
                  true);
            }

            if (b != null)
            {
               Init.threadPool.submit(new PhotoToLoad(b, imageView));
            }
         }

         if (!newMatch)
         {
            // The offline icon stays for a non-numeric status and for numbers outside 0 to 7.
            int mOnlineIconId = Init.offlinesmallDrawableId;
            if (Init.isInteger.matcher(spotlight[position].muserstatus).matches())
            {
               // When IMService.username is admin, status 6 shows the invisible icon instead of
               // the offline one.
               if (IMService.username.equals("admin") && Integer.valueOf(spotlight[position].muserstatus) == 6)
               {
                  mOnlineIconId = Init.invisiblesmallDrawableId;
               }
               else
               {
                  // Statuses map as 0 online, 1 and 4 busy, 2, 3 and 5 away, 6 and 7 offline.
                  switch (Integer.valueOf(spotlight[position].muserstatus))
                  {
                  case 0:
                     mOnlineIconId = Init.onlinesmallDrawbleId;
                     break;
                  case 1:
                     mOnlineIconId = Init.busysmallDrawableId;
                     break;
                  case 2:
                     mOnlineIconId = Init.awaysmallDrawableId;
                     break;
                  case 3:
                     mOnlineIconId = Init.awaysmallDrawableId;
                     break;
                  case 4:
                     mOnlineIconId = Init.busysmallDrawableId;
                     break;
                  case 5:
                     mOnlineIconId = Init.awaysmallDrawableId;
                     break;
                  case 6:
                     mOnlineIconId = Init.offlinesmallDrawableId;
                     break;
                  case 7:
                     mOnlineIconId = Init.offlinesmallDrawableId;
                     break;
                  }
               }
            }

            onlineStatusView.setPadding(8, 8, 0, 0);
            onlineStatusView.setImageResource(mOnlineIconId);
            onlineStatusView.setLayoutParams(new AbsListView.LayoutParams(pixel, pixel));
            RelativeLayout.LayoutParams onlineParams = new RelativeLayout.LayoutParams(onlineImg, onlineImg);
            onlineParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            if (MultiPurposeTab.tabletSize)
            {
               onlineParams.setMargins(20, 8, 0, 0);
            }
            else
            {
               onlineParams.setMargins(5, 2, 0, 0);
            }
            relativeLayout.addView(onlineStatusView, onlineParams);
         }

         // The heart badge appears only in multi mode and only for an integer count above zero.
         if (!newMatch && spotlight[position].minterest_count != null
            && !spotlight[position].minterest_count.equals("")
            && Init.isInteger.matcher(spotlight[position].minterest_count).matches())
         {

            int count = Integer.valueOf(spotlight[position].minterest_count);
            if (count > 0)
            {
               // The heart and the count share loveParams, so the text is laid out in the same
               // right-aligned love-sized box as the heart.
               RelativeLayout.LayoutParams loveParams = new RelativeLayout.LayoutParams(love, love);

               loveParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

               redloveView.setPadding(0, 2, 8, 0);
               redloveView.setImageResource(R.drawable.redlove_small);

               RelativeLayout loveRelativeLayout = new RelativeLayout(ctx);
               loveRelativeLayout.addView(redloveView, loveParams);

               countView.setPadding(0, lovepd, 8, 0);
               countView.setText(FormatNumber.formatValue(count));
               countView.setTextSize(lovetxt);
               countView.setGravity(Gravity.CENTER);
               countView.setTextColor(Color.WHITE);
               countView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
               loveRelativeLayout.addView(countView, loveParams);

               RelativeLayout.LayoutParams pixelParams = new RelativeLayout.LayoutParams(pixel, pixel);
               pixelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

               // A cell-sized wrapper aligned right places the badge at the right edge of the
               // cell.
               pixelRelativeLayout = new RelativeLayout(ctx);
               pixelRelativeLayout.addView(loveRelativeLayout, pixelParams);

               relativeLayout.addView(pixelRelativeLayout);
            }
         }

         if (add)
         {
            // Only cache misses are recorded, mapping the avatar view to its member.
            spotlightHM.put(imageView, spotlight[position]);
         }
      }

      // Once the last position is drawn, delayLoad turns off so later redraws are not hidden; each
      // hidden cell becomes visible 10 ms after it was built.
      if (delayLoad)
      {
         if (position == (this.getCount() - 1))
         {
            delayLoad = false;
         }
         Init.handler.postDelayed(new Runnable()
         {
            public void run()
            {
               relativeLayout.setVisibility(View.VISIBLE);

            }
         }, 10);
      }

      return relativeLayout;
   }
}
