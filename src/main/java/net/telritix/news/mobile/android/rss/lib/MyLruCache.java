/*
 * An LRU cache that counts every entry as the same fixed size, so it holds about maxSize /
 * avgObjSize entries. Below Honeycomb it also recycles the bitmap of an evicted or replaced
 * BitmapDrawable.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.util.LruCache;

public class MyLruCache<K, V> extends LruCache<K, V>
{
	public int avgObjectSize = 5;
	public int maxSize = -1;
	
	public MyLruCache(int maxSize, int avgObjSize)
	{
		super(maxSize);
		this.maxSize = maxSize;
		avgObjectSize = avgObjSize;
	}

	public int getAvgObjectSize() {
		return avgObjectSize;
	}
	
	@Override
	public int sizeOf(K key, V value)
	{
		return getAvgObjectSize();
	};
	
	public boolean isFull()	{
		MyLogger.d("SOSO", "LRU isFull: CURR-SIZE:" + size() + " MAX:" + maxSize);		
		// With maxSize 100 and average size 5, 19 entries give 95 + 5 = 100, not full; 20 entries
		// give 105, full.
		return (size()+avgObjectSize) > maxSize;
	};
	
	@Override
	protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue)
	{
		MyLogger.d("SOSO", "LRU Entry removed:" + oldValue);
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			MyLogger.d("SOSO", "Below API level 11:" + oldValue.getClass().getName());
			// Compares exact class names, so subclasses of BitmapDrawable are not recycled.
			if(oldValue.getClass().getName().equals(BitmapDrawable.class.getName()))
			{
				MyLogger.d("SOSO", "RECYCLING BITMAP on < 3.0 device " );	
				Bitmap bitmap = ((BitmapDrawable)oldValue).getBitmap();
				if(!bitmap.isRecycled()){
					bitmap.recycle();
					MyLogger.d("SOSO", "BITMAP RECYCLED");
				}
			}
		}
		super.entryRemoved(evicted,key,oldValue, newValue);
	}
}
