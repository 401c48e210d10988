/*
 * Loads one news image off the UI thread and places it in its ImageView. doInBackground takes the
 * view, the NewsItem and a progress bar as positional parameters. It serves the drawable from the
 * shared LRU cache when it is there. Otherwise it stops early when offline or when the target row
 * is far from the visible position, or it downloads the URL, decodes it downsampled toward screen
 * width, and caches the result by URL. onPostExecute hides the progress bar and, when a drawable
 * came back, sizes the view around it. A static counter shared by all instances tracks downloads
 * in progress for logging.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import net.telritix.news.mobile.android.rss.lib.adapters.NewsListAdapter;

public class ImageLoadingBGTask extends AsyncTask {

   ImageView newsImage = null;
   Context ctx = null;
   ProgressBar loadingIcon = null;
   NewsItem newsItem = null;
   MyLruCache<String, Drawable> imageCache = null;
   int screenWidth = 480;
   int imageHeight = 252;
   int targetImageNewsItemPos = -1;
   /**
    * Static, so every running task updates the same count.
    */
   static int numberOfParralelLoadingThreads = 0;

   /**
    * The target height keeps a 1.90:1 aspect ratio; for example, a 720-pixel screen gives
    * round(720 / 1.90) = 379, which replaces the default of 252.
    */
   @SuppressLint("NewApi")
   public ImageLoadingBGTask(Context ctx,
	    MyLruCache<String, Drawable> imageCache, int targetImageNewsItemPos) {
      this.ctx = ctx;
      this.imageCache = imageCache;
      screenWidth = MyCommonUtils.getScreenWidth(ctx);
      MyLogger.d(Constants.DEBUG_TAG2, "Screen Width:" + screenWidth);
      imageHeight = (int) Math.round(screenWidth / 1.90d);
      this.targetImageNewsItemPos = targetImageNewsItemPos;
   }

   /**
    * Returns the decoded bitmap, or null when the URL, the download, the cast or the decode
    * throws. The counter is decremented on the success path and in each catch, and the stream is
    * closed in the finally block either way.
    */
   private Bitmap imageOperations(Context ctx, String url, String saveFilename) {
      InputStream is = null;
      try {

	 numberOfParralelLoadingThreads++;
	 MyLogger.d(Constants.DEBUG_TAG2, "PARRALEL IMAGES LOADING #:" + numberOfParralelLoadingThreads);
	 MyLogger.d(Constants.DEBUG_TAG2, "Fetching image from the Web:"
		  + newsItem.imageURL);
	 is = (InputStream) this.fetch(url);

	 Bitmap b = decodeSampledBitmapFromStream(ctx, is, screenWidth,
		  imageHeight);
	 MyLogger.d(Constants.DEBUG_TAG2, "Fetching done b[" + b + "] URL:"
		  + newsItem.imageURL);
	 numberOfParralelLoadingThreads--;

	 return b;

      } catch (MalformedURLException e) {
	 e.printStackTrace();
	 MyLogger.d(Constants.DEBUG_TAG2, "Fetching failed:" + newsItem.imageURL);
	 numberOfParralelLoadingThreads--;
      } catch (Exception e) {
	 e.printStackTrace();
	 MyLogger.d(Constants.DEBUG_TAG2, "Fetching failed:" + newsItem.imageURL);
	 numberOfParralelLoadingThreads--;
      } finally {
	 try {
	    if (is != null) {
	       is.close();
	    }
	 } catch (IOException e) {
	 }
      }

      return null;
   }

   /**
    * URL.getContent returns an Object whose type depends on the content handler; a result that is
    * not an InputStream fails the cast in imageOperations and lands in its general catch, which
    * returns null.
    */
   public Object fetch(String address) throws MalformedURLException, IOException {
      URL url = new URL(address);
      return url.getContent();
   }

   /**
    * The whole stream is first copied into a byte array, because the image is decoded twice: once
    * for bounds only, then for pixels. OutOfMemoryError is logged and yields null; other
    * exceptions reach the caller.
    */
   public static Bitmap decodeSampledBitmapFromStream(Context ctx,
	    InputStream imageStream, int reqWidth, int reqHeight) throws Exception {

      Bitmap finalBitmap = null;
      try {
	 byte[] imageStreamByteArr = MyCommonUtils
		  .inputStreamToByteArray(imageStream);
	 // First decode with inJustDecodeBounds=true to check dimensions
	 final BitmapFactory.Options options = new BitmapFactory.Options();

	 // With inJustDecodeBounds set, BitmapFactory only fills outWidth and outHeight and allocates
	 // no pixels.
	 options.inJustDecodeBounds = true;
	 BitmapFactory.decodeByteArray(imageStreamByteArr, 0,
		  imageStreamByteArr.length, options);
	 MyLogger.d(Constants.DEBUG_TAG2, "IMAGE CURRENT DIMS:" + options.outWidth + "w "
		  + options.outHeight + "h");
	 MyLogger.d(Constants.DEBUG_TAG2, "IMAGE TARGET DIMS:" + reqWidth + "w "
		  + reqHeight + "h");

	 // Calculate inSampleSize
	 options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	 MyLogger.d(Constants.DEBUG_TAG2, "INFERED inSampleSize:" + options.inSampleSize);

	 // Decode bitmap with inSampleSize set
	 options.inJustDecodeBounds = false;

	 Rect paddingRect = new Rect(0, 0, 0, 0);
	 finalBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(
		  imageStreamByteArr), paddingRect, options);
      } catch (OutOfMemoryError e) {
	 MyCommonUtils.logMemoryStats(ctx);
	 MyCommonUtils.logAnalyticsException(ctx, "ImageLoading OutOfMemoryError:"
		  + MyCommonUtils.getCurrentMemoryUsage(ctx));
      }
      return finalBitmap;

   }

   /**
    * Returns a power of two. For example, a 2000x1000 image with a 720x379 target gives 2, then 4
    * (halves 500x250 fit), so it decodes at about 500x250. If bounds decoding failed, outWidth and
    * outHeight are -1, nothing exceeds the target, and 1 is returned.
    */
   public static int calculateInSampleSize(
	    BitmapFactory.Options options, int reqWidth, int reqHeight) {
      // Raw height and width of image
      final int height = options.outHeight;
      final int width = options.outWidth;
      int inSampleSize = 1;

      if (height > reqHeight || width > reqWidth) {

	 int halfHeight = height / 2;
	 int halfWidth = width / 2;
	 inSampleSize = 2;

	 // Keep doubling the sample size while the halved dimensions still
	 // exceed the requested ones.
	 while ((halfHeight) > reqHeight
		  || (halfWidth) > reqWidth) {
	    inSampleSize *= 2;
	    halfHeight /= 2;
	    halfWidth /= 2;
	 }
      }

      return inSampleSize;
   }

   @Override
   protected void onPreExecute() {

   }

   /**
    * params must be, in order, the ImageView, the NewsItem and the ProgressBar; onPostExecute uses
    * all three later.
    */
   @Override
   protected Drawable doInBackground(Object... params) {
      this.newsImage = (ImageView) params[0];
      this.newsItem = (NewsItem) params[1];
      this.loadingIcon = (ProgressBar) params[2];

      Drawable drawableRep = null;

      // A cache hit skips the online and visibility checks entirely.
      if (imageCache != null && imageCache.get(newsItem.imageURL) != null) {
	 MyLogger.d(Constants.DEBUG_TAG2, "Loading from IMAGE cache: CACHESIZE:"
		  + (double) (imageCache.size() / (1024 * 1024)) + "MB  COUNT:"
		  + (imageCache.size() / imageCache.getAvgObjectSize())
		  + " TITLE:" + newsItem.imageURL);
	 drawableRep = imageCache.get(newsItem.imageURL);
      } else {

	 // Offline, it returns null without touching the cache, so a later attempt can still download
	 // the image.
	 if (!MyUtils.isOnline(ctx)) {
	    MyLogger.d(Constants.DEBUG_TAG2, "NO INTERNET WHILE LOADING IMAGE FROM WEB");
	    return drawableRep;
	 }

	 MyLogger.d(Constants.DEBUG_TAG2, "IMAGE LOADING: B4 proceeding"
		  + " INSTANCE TARGET POS:" + this.targetImageNewsItemPos
		  + " CURRENT SCROLL POS:" + NewsListAdapter.currentVisiblePos);

	 // check if target item is not visible
	 // in case the user already scrolled and reuse the loading background
	 // worker for another ImageView
	 if (this.targetImageNewsItemPos != -1
		  &&
		  // if target is off screen with more than 2
		  Math.abs((this.targetImageNewsItemPos - NewsListAdapter.currentVisiblePos)) > 2) {
	    // Reached when the target row is more than two positions from
	    // NewsListAdapter.currentVisiblePos: target 10 with visible position 7 gives 3 > 2 and
	    // skips the download. A target of -1 turns this check off.
	    MyLogger.d(Constants.DEBUG_TAG2, "IMAGE LOADING BLOCK SINCE TARGET POSITION IS INVISIBLE");
	    return drawableRep;
	 }
	 
	 // Only below Honeycomb: when the cache reports full, a ColorDrawable is put under the fixed
	 // key "DUMMY", which the log message ties to pushing older entries out.
	 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

	    if (imageCache != null && imageCache.isFull()) {
	       MyLogger.d(Constants.DEBUG_TAG2, "IMAGE CACHE FULL: ADDING DUMMY DRAWABLE TO PUSH ITEMS FOR RECYCLE ");
	       imageCache.put("DUMMY", new ColorDrawable());
	    }
	 }

	 Bitmap bitmapRepFinal = imageOperations(ctx,
		  newsItem.imageURL, null);
	 // A null bitmap (failed fetch or OutOfMemoryError) returns null and nothing is cached.
	 if (bitmapRepFinal != null) {
	    drawableRep = new BitmapDrawable(ctx.getResources(),
		     bitmapRepFinal);

	    MyLogger.d(
		     Constants.DEBUG_TAG2,
		     "Loaded image from the Web: SIZE: HT:"
			      + bitmapRepFinal.getHeight()
			      + " "
			      + (bitmapRepFinal.getHeight()
				       * bitmapRepFinal.getWidth() * 4 / 1024)
			      + "kb  TITLE:" + newsItem.imageURL);

	    // Keyed by image URL, the same key checked at the top, so other tasks for the same URL get
	    // a hit.
	    if (imageCache != null) {
	       imageCache.put(newsItem.imageURL, drawableRep);
	    }
	    MyCommonUtils.getCurrentMemoryUsage(ctx);
	 }
      }

      return drawableRep;
   }

   @Override
   protected void onProgressUpdate(Object... values) {

      View view = (View) values[0];
   }

   @Override
   protected void onPostExecute(Object result) {
      // The progress bar is hidden whether or not an image arrived.
      Drawable theImageObj = (Drawable) result;
      this.loadingIcon.setVisibility(View.GONE);
      // The image is set only for a non-null drawable that passes the check of the item's hashId
      // against the view's current tag.
      if (theImageObj != null && this.newsItem.hashId == this.newsImage.getTag().toString()) {
	 this.newsImage.setImageDrawable(theImageObj);

	 MyLogger.d(Constants.DEBUG_TAG2, "getIntrinsicWidth:"
		  + theImageObj.getIntrinsicWidth() + " < " + this.screenWidth
		  + " getIntrinsicHeight:" + theImageObj.getIntrinsicHeight() + " < "
		  + this.imageHeight);
	 // If fixed image height with width less than screen width then
	 // sorrroun by black
	 if (theImageObj.getIntrinsicWidth() < this.screenWidth
		  && theImageObj.getIntrinsicHeight() < this.imageHeight) {
	    // Both dimensions are below the target, so the view wraps the image on a black background.
	    // With a 720x379 target, a 400x200 image is over half in both directions and is stretched
	    // with FIT_XY, while a 300x150 image keeps its scale type.
	    MyLogger.d(Constants.DEBUG_TAG2, "ADJUSTING VB: WIDTH"
		     + theImageObj.getIntrinsicWidth());
	    this.newsImage.setAdjustViewBounds(true);
	    if (theImageObj.getIntrinsicWidth() > (this.screenWidth / 2)
		     && theImageObj.getIntrinsicHeight() > (this.imageHeight / 2)) {
	       newsImage.setScaleType(ImageView.ScaleType.FIT_XY);
	    }

	    LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    this.newsImage.setLayoutParams(parms);
	    this.newsImage.setBackgroundColor(Color.BLACK);
	    newsImage.setPadding(0, 0, 0, 0);
	 } else {

	    // if image is bigger than screen
	    LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
		     this.screenWidth, this.imageHeight);
	    // Reached when either dimension meets or exceeds the target; the view is fixed at screen
	    // width by the 1.90-ratio height.
	    this.newsImage.setLayoutParams(parms);
	 }

	 // The view is made visible only on this success path.
	 this.newsImage.setVisibility(View.VISIBLE);
      }
   }
   
}
