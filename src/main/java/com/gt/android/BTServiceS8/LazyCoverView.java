package com.gt.android.BTServiceS8;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import com.gt.android.BTServiceS8.Covers.CoverKey;

/** An image view that loads its cover by itself,
 *  and caches all results in a shared bitmap cache.
 *
 * All loading is done from a separate thread to avoid hanging the view
 */
@SuppressLint("NewApi")
public class LazyCoverView extends ImageView implements Callback {
	
	/**
	 * Budget is in bytes, not entries: sizeOf returns each bitmap's byte count, so the size passed
	 * in is a byte total shared by all cached covers.
	 */
	private static class CoverCache extends LruCache<CoverKey, Bitmap> {
		public CoverCache(int size) {
			super(size);
		}
		
		@Override
		protected int sizeOf(CoverKey key, Bitmap value) {
			return value.getByteCount();
		}
	}
	
	/**
	 * One queued load job. It carries the requesting view so the result can be dropped if that
	 * view has since asked for a different key.
	 */
	private static class CoverRequest {
		public CoverKey key;
		public LazyCoverView owner;
		public String source;
		CoverRequest(CoverKey key, LazyCoverView owner, String source) {
			this.key = key;
			this.owner = owner;
			this.source = source;
		}
		
		/** True if the owner is still associated with the request;
		 *  false otherwise
		 */
		public boolean isCurrent() {
			// Only the view's latest key counts. A reused view that has asked for another cover
			// makes every older request for it stale.
			return key.equals(owner.pendingKey);
		}
	}
		
	/** Message to the background thread to load a new bitmap. */
	private static final int MESSAGE_LOAD_COVER = 61;
	/** Message to the UI thread to apply a new bitmap */
	private static final int MESSAGE_APPLY_COVER = 62;
	
	/** The shared bitmap cache, by cover key. */
	private static CoverCache bitmapCache;
	
	/** The background cover-loading thread's message handler */
	private static Handler rpcHandler;
	/** The UI thread's message handler */
	private static Handler mainHandler;
	/**
	 * Hands each message to the view that made the request, so the shared handlers hold no view
	 * and each load uses its own view's context.
	 */
	private static final Callback OWNER_CALLBACK = new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return ((CoverRequest) msg.obj).owner.handleMessage(msg);
		}
	};
	
	/** Context used to access resources. */
	private Context context;
	
	/** Default bitmap to fall back on. */
	private static Bitmap fallbackBitmap;
	
	/** The cover key for the most recently requested image. */
	private CoverKey pendingKey;

	public LazyCoverView(Context context, AttributeSet attribs) {
		super(context, attribs);
		try{
		this.context = context;
		
		// Initialize cache upon first view creation
		if (bitmapCache == null) {
			ActivityManager mgr = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE));
			// Scale cache according to device memory class
			int mem = mgr.getMemoryClass() / 10;
			if (mem < 2) mem = 2;
			bitmapCache = new CoverCache(1024*1024*mem);
		}
		if (fallbackBitmap == null) {
			fallbackBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.fallback_cover);
		}
		// Create a single message handler to send results to UI thread
		if (mainHandler == null)
			mainHandler = new Handler(OWNER_CALLBACK);
		// Create a RPC handler to load covers in background
		if (rpcHandler == null) {
			HandlerThread rpcThread = new HandlerThread("LazyCoverRpc");
			rpcThread.start();
			// The loader thread is never quit here; one thread serves every instance, so loads run
			// one at a time.
			rpcHandler = new Handler(rpcThread.getLooper(), OWNER_CALLBACK);
		}
		}catch(Exception e) {
			// Initialization errors are ignored
		}
	}
	
	/** Updates the view with the specified cover,
     * asynchronously retrieving the result if not cached.
     * 
     * @param type
     * @param id
     * @param source
     */
	public void loadCover(int type, long id, String source) {
			
		// Store current request parameters for when artwork is loaded
		pendingKey = new CoverKey(type, id, 600);

			
		// Try to load image from cache (display immediately)
		if (applyCover(pendingKey, false))
			return; // no need to request load
			
		// Send load message to background render thread
		CoverRequest request = new CoverRequest(pendingKey, this, source);
		rpcHandler.sendMessage(rpcHandler.obtainMessage(MESSAGE_LOAD_COVER, request));
	}
	
	/** Stores the specified bitmap into this view, fetching from the shared image cache.
	 * 
	 * @param key the key that the bitmap is stored under
	 * @param fade true to fade to the image (instead of snapping to it)
	 * @return true if the source had the image (i.e. the cache hit),
	 * 	otherwise false (in which case the image is cleared)
	 */
	public boolean applyCover(CoverKey key, boolean fade) {
		// A miss is not an early return: the view is still set, with a null bitmap, so an old
		// cover is cleared at once.
		Bitmap bm = bitmapCache.get(key);
		boolean clear = (bm == null);
		if (fade) {
			TransitionDrawable trans = new TransitionDrawable(new Drawable[] {
					getDrawable(),
					new BitmapDrawable(getResources(), bm)
			});
			setImageDrawable(trans);
			// Crossfades from whatever drawable is showing to the new bitmap over 120 ms.
			trans.startTransition(120);
		} else {
			setImageBitmap(bm);
		}
		return !clear;
	}
	
	/** To be used only for handling LOAD_COVER and APPLY_COVER */
	@Override
	public boolean handleMessage(Message msg)
	{
		// Every message sent to this handler must carry a CoverRequest in obj.
		CoverRequest request = (CoverRequest)msg.obj;
		
		// Checked on both threads: before loading, so stale work is skipped, and again before
		// applying, so a late result never overwrites a newer cover.
		if (!request.isCurrent())
			return false;
		
		switch (msg.what) {
		
		case MESSAGE_LOAD_COVER:
		{
			// This message is handled on the background thread
			
			Bitmap newBitmap = bitmapCache.get(request.key);
			// Another request for the same key may have filled the cache while this one waited in
			// the queue.
			if (newBitmap == null)
			{
				// If no cached source
				if (request.key.type == 1 || request.key.type == 0 || request.key.type == 3) {
					
	        		ContentResolver resolver = context.getContentResolver();
	        		
	        		ImageSource src = ImageSources.fromId(resolver, request.key.type, request.key.id);
	        		if (src != null) {
						newBitmap = src.getThumbnail(context);
	        		}
				} else if (request.key.type == 7) {
					
        			ImageSource src = ImageSources.fromSource(context.getContentResolver(), request.key.type, request.source);
					if(src != null)
						newBitmap = src.getSmallThumbnail(context);
					
				} else {
					newBitmap = ThumbnailLoader.load(context, 88, 88, request.source);
				}			
				
        		// If there was both no cover source, and no image source available,
        		// then just use cached default
				if (newBitmap == null)
					newBitmap = fallbackBitmap;
			}
			
			// Update cache with returning entry
			bitmapCache.put(request.key, newBitmap);
			
			// Notify UI thread of load
			mainHandler.sendMessage(mainHandler.obtainMessage(MESSAGE_APPLY_COVER, request));
			return true;
		}
		
		case MESSAGE_APPLY_COVER:
			// This message is handled on the UI thread
			
			request.owner.applyCover(request.key, true);
			// Apply must come before removal, since applyCover reads the bitmap from the cache.
			if (request.key.type != 1) {
				// Other than type 1, remove from cache
				// so the cover is loaded again next time
				bitmapCache.remove(request.key);
			}
			return true;
			
		default:
			return false;
		
		}
	}
}
