package com.norridor.kumpulanlagureligiramadhan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController
{
	private static final int DEFAULT_CACHE_SIZE = 1024;
	
	/**
	 * Default size of a newly created audio cache map.
	 *
	 * @return Default size of the audio cache
	 */
	static int defaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}
	
	/** A broadcast manager object used through the life cycle of the service. */
	LocalBroadcastManager broadcastManager;
	
	/** File name of the currently active AudioCacheMap object in memory. */
	private String currentFileName = "";
	
	/**
	 * File name of the AudioCacheMap that is being queued for loading.
	 * This will be used when the current file is saved.
	 */
	private String queuedFileName = "";
	
	/** Registry of all used/loaded audio caches, keyed by file name. */
	private static Map<String, AudioCacheMap> cacheRegistry;
	
	/**
	 * Registers the specified cache with this service.
	 * The key passed in must match the file name the cache is saved as.
	 *
	 * @note Passing a valid key and a null cache removes the entry for that key.
	 *
	 * @param fileName Same name as the fileName used when saving the cache.
	 * @param cache The AudioCacheMap instance to be registered.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache)
	{
		// ConcurrentHashMap rejects null keys and values. So an empty name is ignored, and a null
		// cache is turned into a removal.
		if (fileName == null || fileName.length() <= 0)
		{
			return;
		}
		
		if (cacheRegistry == null)
		{
			// The registry is static. Maps in it outlive a single service instance, including
			// across onDestroy.
			cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		
		if (cacheRegistry == null)
		{
			return;
		}
		
		if (cache != null)
		{
			cacheRegistry.put(fileName, cache);
		}
		else
		{
			cacheRegistry.remove(fileName);
		}
	}
	
	/**
	 * Returns an audio cache associated with the specified file name.
	 *
	 * @param fileName File name of the audio cache to be returned.
	 * @return The associated audio cache, if found; otherwise null.
	 */
	public static AudioCacheMap getCache(String fileName)
	{
		AudioCacheMap result = null;
		
		if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
		{
			result = cacheRegistry.get(fileName);
		}
		
		return result;
	}
	
	/**
	 * Marks the specified cache as not found by setting a
	 * persistent preference in the application settings.
	 * {@link #startMergeAndDelete} skips caches marked this way.
	 *
	 * @param fileName File name of the cache to mark.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName == null || fileName.length() <= 0)
		{
			return;
		}
		
		// Flags live in the private "AudioCacheService" preferences under "notfound_" plus the
		// file name, for example "notfound_songs.dat".
		SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putBoolean("notfound_" + fileName, true);
				// apply writes to disk in the background but updates the in-memory preferences at
				// once. A following isMarkedNotFound call therefore already sees true.
				editor.apply();
			}
		}
	}
	
	/**
	 * Checks if the specified cache is marked as "not found."
	 *
	 * @param context The application context.
	 * @param fileName The name of the cache file to be checked.
	 * @return True if the specified cache has been marked not found; otherwise false.
	 */
	private static boolean isMarkedNotFound(Context context, String fileName)
	{
		if (fileName == null || fileName.length() <= 0)
		{
			return false;
		}
		
		boolean result = false;
		SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (pref != null)
		{
			result = pref.getBoolean("notfound_" + fileName, false);
		}
		return result;
	}
	
	/** Notification channel ID used for this service. */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	
	// ========== Service State Fields ==========
	
	/** Set of URLs that are waiting to be downloaded by FileDownloader service. */
	private Set<String> pendingUrls;
	
	/** The last time a save of the current cache completed. */
	private long lastSaveTime;
	
	/** The last time the current cache changed or was loaded. */
	private long lastChangeTime;
	
	/** The listener for when a file of an audio cache item is deleted. */
	private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted(String fromUri, String safePath, boolean success)
		{
			if (success)
			{
				broadcastDeleted(fromUri, safePath);
			}
			else
			{
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, safePath));
			}
		}
	};
	
	/** The currently active audio cache map object being worked on. */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
	
	/** Number of downloads holding the foreground notification. */
	private int activeDownloadCount;
	
	/** A configuration builder used to create the foreground notification. */
	private NotificationCompat.Builder notificationBuilder;
	
	/** Manager used to create the notification channel and post download progress. */
	private NotificationManager notificationManager;
	
	/** Optional listener that is notified about status changes in the current cache. */
	private CacheController.CacheStatusListener statusListener;
	
	/** Broadcast receiver to handle file download activities and results. */
	private FileDownloaderReceiver downloaderReceiver;
	
	/** Broadcast receiver to handle file loading activities and results. */
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/** Broadcast receiver to handle file saving activities and results. */
	private AudioCacheSaverReceiver saverReceiver;
	
	/** Broadcast receiver to handle file update activities and results. */
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/** File name of the audio cache currently being saved. */
	private String savingFileName;
	
	/** File name of the audio cache currently being loaded. */
	private String loadingFileName;
	
	/** Creates the notification channel and registers the broadcast receivers. */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		
		notificationManager =
			(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only on API 26 and later. IMPORTANCE_LOW posts without
		// sound.
		if (Build.VERSION.SDK_INT >= 26)
		{
			final String channelName =
				getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel =
				new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
			// The download notification is hidden on the lock screen.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// The map is recreated when it is null or the shared EMPTY instance, so setState calls
		// never reach EMPTY.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
		{
			currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
		}
		// Attaching this listener is what keeps lastChangeTime and the STATUS_CHANGE broadcasts up
		// to date.
		currentCache.statusListener = cacheStatusListener;
		
		// ========== Register FileDownloader ==========
		
		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter =
				new IntentFilter("com.norridor.kumpulanlagureligiramadhan.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.norridor.kumpulanlagureligiramadhan.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.norridor.kumpulanlagureligiramadhan.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.norridor.kumpulanlagureligiramadhan.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.norridor.kumpulanlagureligiramadhan.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		
		// ========== Register AudioCacheSaver ==========
		
		if (saverReceiver == null)
		{
			IntentFilter saverFilter =
				new IntentFilter("com.norridor.kumpulanlagureligiramadhan.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.norridor.kumpulanlagureligiramadhan.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.norridor.kumpulanlagureligiramadhan.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// An empty savingFileName means no save is in flight.
				savingFileName = "";
			}
		}
		
		// ========== Register AudioCacheLoader ==========
		
		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter =
				new IntentFilter("com.norridor.kumpulanlagureligiramadhan.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.norridor.kumpulanlagureligiramadhan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.norridor.kumpulanlagureligiramadhan.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.norridor.kumpulanlagureligiramadhan.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}
		
		// ========== Register AudioCacheUpdater ==========
		
		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter =
				new IntentFilter("com.norridor.kumpulanlagureligiramadhan.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.norridor.kumpulanlagureligiramadhan.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.norridor.kumpulanlagureligiramadhan.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Adds the specified URL to the list of pending (downloading) URLs.
	 *
	 * @param url URL of the file.
	 */
	private void addPendingDownload(String url)
	{
		if (pendingUrls == null)
		{
			pendingUrls = new android.support.v4.util.ArraySet<>();
		}
		
		pendingUrls.add(url);
	}
	
	/**
	 * Convenience method for switching the current AudioCacheMap object
	 * to the one associated with the specified file name.
	 * If no cache is registered for the file name, a new one is created
	 * and the file is loaded.
	 *
	 * @param fileName The name of the file to switch to.
	 * @param shouldLoad If true and a cache is already registered, merge it with the current cache.
	 */
	private void switchToFile(String fileName, boolean shouldLoad)
	{
		AudioCacheMap c = getCache(fileName);
		if (c == null)
		{
			currentCache = new AudioCacheMap(defaultCacheSize(),
											 cacheDeleteListener);
			currentCache.statusListener = cacheStatusListener;
			// The new map is registered before the load starts, so getCache finds it while the
			// load is in flight.
			registerCache(fileName, currentCache);
			loadFile(fileName);
		}
		else
		{
			// onDestroy detaches these listeners, and registry maps outlive the service instance
			// that set them, so they are set again here.
			c.deleteListener = cacheDeleteListener;
			c.statusListener = cacheStatusListener;
			
			// The cache already exists (was loaded prior), so
			// merge it with the current cache.
			if (shouldLoad && currentCache != null && c != currentCache)
			{
				c.merge(currentCache);
			}
			
			currentCache = c;
		}
		
		// The file name is updated last. The loader receiver compares LOADED results against it.
		currentFileName = fileName;
	}
	
	/**
	 * Saves the current cache map if it was updated since the last
	 * completed save operation (that is, lastChangeTime > lastSaveTime).
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave())
		{
			startSave(currentFileName, currentCache);
		}
	}
	
	/** Saves the current AudioCacheMap object. */
	private void saveCurrent()
	{
		// Add to the registry, if not already added,
		// to prevent de-syncing during save operation.
		registerCache(currentFileName, currentCache);
		
		saveCache(currentFileName);
	}
	
	/**
	 * @return True if the cache has changed since the last save; otherwise false.
	 */
	private boolean hasChangedSinceSave()
	{
		// Both times come from System.currentTimeMillis and start at 0. A new service with no
		// status change reports no change, and equal times also count as unchanged.
		return (lastChangeTime > lastSaveTime);
	}
	
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		
		return notificationBuilder;
	}
	
	/**
	 * Saves the current AudioCacheMap object.
	 *
	 * @param fileName Store the object using the specified file name.
	 * This file name will be used when loading the file again.
	 */
	private void saveCache(String fileName)
	{
		startSave(fileName, currentCache);
	}
	
	/**
	 * Startup point for saving an audio cache.
	 *
	 * @param cache The AudioCacheMap instance to be saved
	 */
	private void startSave(String fileName, AudioCacheMap cache)
	{
		// An empty name or null cache does nothing. A second request for the name already being
		// saved is dropped until the saver reports back.
		if (fileName != null
			&& fileName.length() > 0
			&& cache != null
			&& !fileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered before the saver starts, so the registry holds it under
			// fileName while the save runs.
			registerCache(fileName, cache);
			intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILENAME", fileName);
			savingFileName = fileName;
			// On API 26 and later, a service started this way has to call startForeground shortly
			// after it starts.
			ContextCompat
				.startForegroundService(this, intent);
		}
	}
	
	/**
	 * Loads a cache from a file on the device.
	 *
	 * @param fileName File name of the cache to load.
	 * The file must have been previously saved using {@link #saveCache}.
	 */
	final void loadFile(String fileName)
	{
		// A repeated request for the file already loading is dropped. loadingFileName is cleared
		// again by the LOADED, CANCELLED, FILE_NOT_FOUND and ERROR results.
		if (fileName == null
			|| fileName.length() <= 0
			|| fileName.equals(loadingFileName))
		{
			return;
		}
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(intent);
		
		if (fileName.equals(queuedFileName))
		{
			queuedFileName = "";
		}
	}
	
	/**
	 * Downloads the specified file from the internet and saves it to the cache directory.
	 *
	 * @param url URL of the file to be downloaded.
	 */
	@Override
	public boolean download(String url)
	{
		return enqueueDownload(url, false, false, null);
	}
	
	/**
	 * Downloads the specified file from the internet and saves it to the cache directory.
	 *
	 * @param url URL of the file to be downloaded.
	 * @param overwrite Download even if the file is already on the device.
	 * @param autoplay Begin playback immediately after the file is downloaded.
	 * @return True if the item is enqueued or already in the cache; false if unable to enqueue.
	 */
	@Override
	public boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// An already pending URL returns before the notification step, so it does not raise
		// activeDownloadCount a second time.
		if (isPendingDownload(url))
		{
			// return true since the item is already queued.
			return true;
		}
		
		// The service goes to the foreground before the download service is started. Each call
		// here raises activeDownloadCount by one.
		Notification downloadNotification =
			getNotificationBuilder()
				.setContentText("")
				.build();
		startForegroundNotification(downloadNotification);
		
		if (currentCache == null
			|| url == null
			|| url.length() <= 0)
		{
			releaseForegroundNotification();
			return false;
		}
		
		// Unless overwriting, reuse the existing file if it is cached.
		if (!overwrite && currentCache.isCached(url))
		{
			// Verify that the file exists on the device, since the
			// cache data in memory may not match the files on disk.
			String existingPath = currentCache.getPath(url);
			File file = new File(existingPath);
			if (file.exists())
			{
				currentCache.setState(url, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(url, existingPath);
				releaseForegroundNotification();
				return true;
			}
		}
		
		if (!CachePolicy.isAllowed())
		{
			releaseForegroundNotification();
			return false;
		}
		
		// The state changes to QUEUED only after CachePolicy allows the download. A refused
		// download leaves the item's state untouched.
		currentCache.setState(url, CacheItem.CacheState.QUEUED);
		
		// Ensure the cache directory exists.
		File f = new File(currentCache.getDirectory());
		// mkdirs returns false when the directory already exists, so its result is not used.
		f.mkdirs();
		
		// Generate a path for the downloaded file.
		String safePath = currentCache.createPath(url);
		// The path is stored before FileDownloader starts. TO_PATH and later getPath calls then
		// return the same value.
		currentCache.setPath(url, safePath);
		
		// Start downloading the file from the internet.
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", url);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TO_PATH",
						currentCache.getPath(url));
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TIMESTAMP", System.currentTimeMillis());
		
		if (autoplayIntent != null)
		{
			intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.OVERWRITE", false);
		
		// Don't allow HTML to get passed through:
		ArrayList<String> mimeTypes = new ArrayList<>();
		mimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.norridor.kumpulanlagureligiramadhan.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
		startService(intent);
		
		// pendingUrls is a set, so the DOWNLOADING broadcast adding the same URL again leaves one
		// entry.
		addPendingDownload(url);
		return true;
	}
	
	/**
	 * Cancels file download operation from a URL, if in progress.
	 *
	 * @param url The URL of the file being downloaded.
	 */
	@Override
	public void cancelDownload(String url)
	{
		if (currentCache == null || url == null || url.length() <= 0)
		{
			return;
		}
		
		CacheItem.CacheState state = currentCache.getState(url);
		// Only QUEUED or DOWNLOADING items send a cancel request. activeDownloadCount is lowered
		// later, when the CANCELLED broadcast arrives.
		if (state == CacheItem.CacheState.QUEUED
			|| state == CacheItem.CacheState.DOWNLOADING)
		{
			Intent intent =
				new Intent("com.norridor.kumpulanlagureligiramadhan.FileDownloader.action.CANCEL",
						   null,
						   getApplicationContext(),
						   FileDownloader.class);
			intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", url);
			intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUDIO_CACHE_FILENAME",
							currentFileName);
			startService(intent);
		}
	}
	
	/**
	 * Deletes the downloaded file of the specified item in the cache.
	 *
	 * @param url URL of the file to be deleted.
	 * @return True if the deletion is queued or if a delete operation is not necessary;
	 * false if the item is not cached or deletion is not allowed.
	 */
	@Override
	public boolean deleteCachedFile(String url)
	{
		if (currentCache == null
			|| url == null
			|| url.length() <= 0)
		{
			return false;
		}
		
		if (!CachePolicy.isAllowed())
		{
			return false;
		}
		
		// Make sure the item is in the map.
		if (!currentCache.isCached(url))
		{
			return false;
		}
		
		final String path = currentCache.getPath(url);
		// With no stored path, the method returns true without deleting anything or changing
		// state.
		if (path != null && path.length() > 0)
		{
			File file = new File(path);
			if (file.exists())
			{
				// The deletion runs as a task and returns immediately. A true result means the
				// deletion was queued, and the state and broadcasts follow in the callback.
				FileDeleteTask dt = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
				{
					@Override
					public void onComplete(boolean success)
					{
						if (success)
						{
							// A deleted item stays in the map, with complete false and state
							// READY.
							currentCache.setComplete(url, false);
							currentCache.setState(url, CacheItem.CacheState.READY);
							broadcastDeleted(url, path);
						}
						else
						{
							broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
						}
					}
				});
				dt.execute(path);
			}
			else
			{
				// No file was found.
				currentCache.setComplete(url, false);
				currentCache.setState(url, CacheItem.CacheState.READY);
			}
		}
		
		return true;
	}
	
	/** Gets the specified cache item. */
	@Override
	public CacheItem getCacheItem(String url)
	{
		if (currentCache != null)
		{
			return currentCache.getItem(url);
		}
		return CacheItem.empty();
	}
	
	/** Checks if the specified item is in the cache. */
	@Override
	public boolean containsItem(String url)
	{
		if (currentCache != null)
		{
			return currentCache.contains(url);
		}
		return false;
	}
	
	/** Checks if the specified file is available locally. */
	@Override
	public boolean isFileCached(String url)
	{
		if (currentCache != null)
		{
			return currentCache.isCached(url);
		}
		return false;
	}
	
	@Override
	public void setStatus(String url, CacheItem.CacheState state)
	{
		if (currentCache != null)
		{
			currentCache.setState(url, state);
		}
	}
	
	@Override
	public void setSize(String url, int size)
	{
		if (currentCache != null)
		{
			currentCache.setSize(url, size);
		}
	}
	
	@Override
	public void setComplete(String url, boolean complete)
	{
		if (currentCache != null)
		{
			currentCache.setComplete(url, complete);
		}
	}
	
	@Override
	public void setSizeAndStatus(String url, int size, CacheItem.CacheState state)
	{
		if (currentCache != null)
		{
			currentCache.setSizeAndState(url, size, state);
		}
	}
	
	@Override
	public String getCacheDirectory()
	{
		if (currentCache != null)
		{
			return currentCache.getDirectory();
		}
		return "";
	}
	
	/** Gets the path associated with the specified item key or URL. */
	public String getFilePath(String keyOrUrl)
	{
		if (currentCache != null)
		{
			return currentCache.getPath(keyOrUrl);
		}
		return "";
	}
	
	/**
	 * Gets the key of the cache item associated with the specified path.
	 *
	 * @param path The path of the item.
	 * @return The associated key; an empty string if there is no current cache.
	 */
	public String getItemKey(String path)
	{
		if (currentCache != null)
		{
			return currentCache.getKey(path);
		}
		return "";
	}
	
	private CacheController.CacheStatusListener cacheStatusListener =
		new CacheController.CacheStatusListener()
		{
			@Override
			public void onStatusChanged(String url, CacheItem.CacheState state)
			{
				// Every status change moves lastChangeTime forward. This is what makes
				// saveIfChanged and ONLY_IF_CHANGED saves go ahead.
				lastChangeTime = System.currentTimeMillis();
				
				// Let the service know about any changes in its own cache map.
				final Intent intent = new Intent();
				intent.setAction("com.norridor.kumpulanlagureligiramadhan.AudioCache.broadcast.STATUS_CHANGE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.STATUS", state.name());
				intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILE", url);
				broadcastManager.sendBroadcast(intent);
				
				// Let the interface objects know about any changes through the registered listener.
				if (statusListener != null)
				{
					statusListener.onStatusChanged(url, state);
				}
			}
		};
	
	// ========== FileDownloader Interactions ==========
	
	private void startForegroundNotification(Notification notification)
	{
		activeDownloadCount++;
		// Every call reuses one notification id, so repeated starts update a single notification.
		startForeground(R.id.audio_download_notification, notification);
	}
	
	private void releaseForegroundNotification()
	{
		activeDownloadCount--;
		if (activeDownloadCount <= 0)
		{
			activeDownloadCount = 0;
			stopForeground(true);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind creates a new binder around this service.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind on later binds.
		return true;
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	/**
	 * When the service is destroyed, make sure to unregister
	 * the broadcast receivers if they were previously set.
	 */
	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final saveIfChanged. This instance therefore never
		// receives that save's result, and lastSaveTime is not updated.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		saveIfChanged();
		
		// The map may live on in the static registry, so its listeners are detached. Otherwise
		// they would keep pointing at this destroyed service.
		if (currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}
	
	/**
	 * Handles an intent and runs it for this service.
	 *
	 * @param intent Intent to be handled
	 * @return Always START_NOT_STICKY
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		
		if (action.equals("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.START"))
		{
			// Nothing to do.
		}
		else if (action.equals("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILENAME");
			// An empty FILENAME falls back to the selected file. If both are empty, saveCache does
			// nothing.
			if ((fileName == null || fileName.length() == 0)
				&& currentFileName != null
				&& currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			
			boolean needsSaving;
			// With ONLY_IF_CHANGED, the save runs only when lastChangeTime is newer than
			// lastSaveTime.
			if (intent.getBooleanExtra("com.norridor.kumpulanlagureligiramadhan.extra.ONLY_IF_CHANGED", false))
			{
				needsSaving = hasChangedSinceSave();
			}
			else
			{
				needsSaving = true;
			}
			
			if (needsSaving)
			{
				saveCache(fileName);
			}
		}
		else if (action.equals("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0)
				&& currentFileName != null
				&& currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			loadFile(fileName);
		}
		else if (action.equals("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do.
		}
		else if (action.equals("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DOWNLOAD"))
		{
			String fileName = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.norridor.kumpulanlagureligiramadhan.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY_INTENT");
			
			// Also sets the status in AudioCacheMap object
			this.enqueueDownload(fileName, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.norridor.kumpulanlagureligiramadhan.AudioCache.action.DELETE"))
		{
			String fileName = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI");
			this.deleteCachedFile(fileName);
		}
		
		// Actions not listed above are ignored. START_NOT_STICKY means the system does not restart
		// the service with a null intent after killing it.
		return START_NOT_STICKY;
	}
	
	/**
	 * Loads the specified cache file so it can be merged with the active cache,
	 * after which the file is deleted.
	 * Files that are marked as not found or already current are skipped.
	 *
	 * @param fileName File name of the cache map to load.
	 */
	public void startMergeAndDelete(String fileName)
	{
		// fileName must not be null, since length is called on it directly.
		if (fileName.length() <= 0)
		{
			return;
		}
		
		if (isMarkedNotFound(this, fileName))
		{
			// Don't waste time trying to load non-existent files.
			return;
		}
		
		if (fileName.equals(currentFileName))
		{
			// Cache is already loaded with the specified file.
			return;
		}
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILENAME", fileName);
		// The MERGE_AND_DELETE flag makes the loader's LOADED, FILE_NOT_FOUND and ERROR results go
		// through the merge branches of AudioCacheLoaderReceiver.
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}
	
	/**
	 * Selects a different audio cache for loading and saving.
	 * The current cache is saved first if a file was already selected.
	 *
	 * @param fileName File name of the new audio cache to select.
	 */
	public void selectFile(String fileName)
	{
		// fileName must not be null. Selecting the first file merges items held in memory into
		// that file's cache. Any later selection saves the current file first and switches without
		// merging.
		if (fileName.length() <= 0)
		{
			return;
		}
		
		if (currentCache != null)
		{
			if (fileName.equals(currentFileName))
			{
				// Cache is already loaded with the specified file.
				return;
			}
			
			if (currentFileName == null || currentFileName.length() <= 0)
			{
				switchToFile(fileName, true);
				return;
			}
			
			// The current map is registered and saved under its own name before the switch, so its
			// contents stay reachable through the registry.
			saveCurrent();
		}
		
		// After onDestroy, currentCache is null. The switch then happens directly, with no save.
		switchToFile(fileName, false);
	}
	
	/** Handles the broadcasts of the FileDownloader service. */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			final String currentFile =
				intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUDIO_CACHE_FILENAME");
			// FileDownloader broadcasts carry the cache file name that was current when the
			// download was enqueued. Events for other files are handled only when their URL is
			// also in the current map.
			final boolean isCurrentFile =
				(currentFile != null && currentFile.equals(currentFileName));
			
			if ("com.norridor.kumpulanlagureligiramadhan.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				// Show its true status if the URL belongs to the current file.
				final String fromURI = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI");
				if (fromURI == null
					|| fromURI.length() <= 0
					|| (!isCurrentFile && !currentCache.contains(fromURI)))
				{
					return;
				}
				
				final String safePath = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.TO_PATH");
				
				currentCache.setState(fromURI, CacheItem.CacheState.DOWNLOADING);
				// Downloads reported as DOWNLOADING are tracked as pending, so their completion
				// releases the foreground count.
				addPendingDownload(fromURI);
				
				final Intent messageIntent = new Intent();
				messageIntent.setAction("com.norridor.kumpulanlagureligiramadhan.AudioCache.broadcast.DOWNLOADING");
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", fromURI);
				messageIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TO_PATH", safePath);
				broadcastManager.sendBroadcast(messageIntent);
			}
			
			// ========== Finished Downloading ==========
			
			if ("com.norridor.kumpulanlagureligiramadhan.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String from = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI");
				if (from == null || from.length() <= 0)
				{
					return;
				}
				
				if (isCurrentFile || currentCache.contains(from))
				{
					String playbackPath = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.TO_PATH");
					
					currentCache.setComplete(from, true);
					currentCache.setState(from, CacheItem.CacheState.DOWNLOADED);
					
					if (intent.getBooleanExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent =
							intent.getParcelableExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// Do nothing.
							}
						}
					}
					
					// Only downloads counted by this service release the foreground notification.
					final boolean success = isCurrentFile || isPendingDownload(from);
					// The URL must leave pendingUrls only after success has been computed. Once it
					// is removed, isPendingDownload returns false, and a download counted for
					// another cache file would never release the foreground notification.
					if (pendingUrls != null)
					{
						pendingUrls.remove(from);
						if (pendingUrls.isEmpty())
						{
							// An empty set is replaced by null. isPendingDownload and the next
							// addPendingDownload both handle null.
							pendingUrls = null;
						}
					}
					
					broadcastDownloaded(from, playbackPath);
					
					if (success)
					{
						// Every counted start raised activeDownloadCount once in
						// startForegroundNotification, so each finished, cancelled or failed
						// download lowers it once. The clamp keeps extra releases from driving it
						// below zero. The cache is saved before the notification is dropped.
						activeDownloadCount--;
						if (activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
							saveIfChanged();
							// Passing true also removes the download notification.
							stopForeground(true);
						}
					}
				}
				
				// A download tagged with a different cache file name is handed to
				// AudioCacheUpdater for that file. This happens even when the URL is also in the
				// current map.
				if (!isCurrentFile)
				{
					final String to = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.TO_PATH");
					if (currentFile != null
						&& !currentFile.isEmpty()
						&& from != null
						&& !from.isEmpty()
						&& to != null
						&& !to.isEmpty())
					{
						// The download belongs to another cache file, so
						// let AudioCacheUpdater mark the item as downloaded there.
						Intent updateIntent =
							new Intent("com.norridor.kumpulanlagureligiramadhan.AudioCacheUpdater.action.SET_DOWNLOADED",
									   null,
									   AudioCacheService.this.getApplicationContext(),
									   AudioCacheUpdater.class);
						if (intent != null)
						{
							// The forwarded request carries all of the downloader's extras,
							// including AUTOPLAY and AUTOPLAY_INTENT, together with the update.
							updateIntent.putExtras(intent.getExtras());
						}
						// These are put after putExtras, so they replace any copied extras with
						// the same names.
						updateIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUDIO_CACHE_FILENAME", currentFile);
						updateIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.KEY", from);
						updateIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PATH", to);
						ContextCompat
							.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
			}
			
			if ("com.norridor.kumpulanlagureligiramadhan.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// This notification is only shown if the
				// file being downloaded belongs to the current cache.
				final String fromURI = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI");
				if (fromURI == null
					|| fromURI.length() <= 0
					|| (!isCurrentFile && !currentCache.contains(fromURI)))
				{
					return;
				}
				
				final long progress = intent.getLongExtra("com.norridor.kumpulanlagureligiramadhan.extra.PROGRESS_BYTES", 0);
				final long total = intent.getLongExtra("com.norridor.kumpulanlagureligiramadhan.extra.TOTAL_BYTES", 0);
				
				String fileName = "";
				String safePath = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.TO_PATH");
				if (safePath != null)
				{
					// Only the last path segment is shown. For example, "/cache/audio/track.mp3"
					// gives "track.mp3". A backslash is used when there is no slash, and a path
					// with neither is shown whole.
					int pos = safePath.lastIndexOf('/');
					if (pos < 0) pos = safePath.lastIndexOf('\\');
					if (pos >= 0)
					{
						fileName = safePath.substring(pos + 1);
					}
					else
					{
						fileName = safePath;
					}
				}
				
				Notification downloadNotification =
					getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int)total, (int)progress, false)
						.build();
				// This uses the same id as startForeground, so progress updates replace the
				// foreground notification instead of adding a new one.
				notificationManager.notify(R.id.audio_download_notification, downloadNotification);
			}
			
			if ("com.norridor.kumpulanlagureligiramadhan.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUrl = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI");
				if (fromUrl == null
					|| fromUrl.length() <= 0
					|| (!isCurrentFile && !currentCache.contains(fromUrl)))
				{
					return;
				}
				
				currentCache.setState(fromUrl, CacheItem.CacheState.CANCELLED);
				
				// Only downloads this service counted lower activeDownloadCount.
				if (isCurrentFile || isPendingDownload(fromUrl))
				{
					if (pendingUrls != null)
					{
						pendingUrls.remove(fromUrl);
						if (pendingUrls.isEmpty())
						{
							pendingUrls = null;
						}
					}
					
					activeDownloadCount--;
					if (activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			
			if ("com.norridor.kumpulanlagureligiramadhan.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUrl = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI");
				if (fromUrl == null
					|| fromUrl.length() <= 0
					|| (!isCurrentFile && !currentCache.contains(fromUrl)))
				{
					return;
				}
				
				currentCache.setState(fromUrl, CacheItem.CacheState.ERROR);
				
				// Provide an optional error message to be displayed to the user.
				final String errorMessage = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Intent messageIntent = new Intent();
					messageIntent.setAction("com.norridor.kumpulanlagureligiramadhan.AudioCache.broadcast.ERROR");
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.ERROR_MESSAGE", errorMessage);
					messageIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILE", fromUrl);
					broadcastManager.sendBroadcast(messageIntent);
				}
				else
				{
					broadcastError();
				}
				
				if (isCurrentFile || isPendingDownload(fromUrl))
				{
					if (pendingUrls != null)
					{
						pendingUrls.remove(fromUrl);
						if (pendingUrls.isEmpty())
						{
							pendingUrls = null;
						}
					}
					
					activeDownloadCount--;
					if (activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.norridor.kumpulanlagureligiramadhan.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String from = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.KEY");
				if (from == null || from.length() <= 0)
				{
					return;
				}
				
				String path = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.PATH");
				
				if (intent.getBooleanExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY", false))
				{
					PendingIntent autoplayIntent =
						intent.getParcelableExtra("com.norridor.kumpulanlagureligiramadhan.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null)
					{
						try
						{
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException e)
						{
							// Do nothing.
						}
					}
				}
				
				// The downloaded broadcast is sent either way. Only a URL still pending here
				// releases the foreground count.
				if (isPendingDownload(from))
				{
					if (pendingUrls != null)
					{
						pendingUrls.remove(from);
						if (pendingUrls.isEmpty())
						{
							pendingUrls = null;
						}
					}
					
					broadcastDownloaded(from, path);
					
					activeDownloadCount--;
					if (activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else
				{
					broadcastDownloaded(from, path);
				}
			}
			
			if ("com.norridor.kumpulanlagureligiramadhan.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String from = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.KEY");
				if (from == null || from.length() <= 0)
				{
					return;
				}
				
				if (isPendingDownload(from))
				{
					if (pendingUrls != null)
					{
						pendingUrls.remove(from);
						if (pendingUrls.isEmpty())
						{
							pendingUrls = null;
						}
					}
					
					activeDownloadCount--;
					if (activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			
			if ("com.norridor.kumpulanlagureligiramadhan.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String from = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.KEY");
				if (from == null || from.length() <= 0)
				{
					return;
				}
				
				if (isPendingDownload(from))
				{
					if (pendingUrls != null)
					{
						pendingUrls.remove(from);
						if (pendingUrls.isEmpty())
						{
							pendingUrls = null;
						}
					}
					
					activeDownloadCount--;
					if (activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	
	/**
	 * Checks if the specified URL is already pending download.
	 *
	 * @param url The URL to check.
	 * @return Returns true if the specified URL is pending download.
	 */
	final boolean isPendingDownload(String url)
	{
		// A null set or null URL counts as not pending.
		return (pendingUrls != null && url != null && pendingUrls.contains(url));
	}
	
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.norridor.kumpulanlagureligiramadhan.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", fromUri);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastAlreadyInCache(String fromUri, String existingPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.norridor.kumpulanlagureligiramadhan.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", fromUri);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TO_PATH", existingPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String fromUri, String deletedPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.norridor.kumpulanlagureligiramadhan.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FROM_URI", fromUri);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.TO_PATH", deletedPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts an error message that can be displayed to the user.
	 * Use {@link #broadcastError} if sending an error which cannot be
	 * displayed to the user; otherwise this method should be called instead.
	 *
	 * @param fromUri From-URL of the file associated with the error.
	 * @param errorMessage The error message to be displayed to the user.
	 */
	final void broadcastErrorMessage(String fromUri, String errorMessage)
	{
		final Intent intent = new Intent();
		intent.setAction("com.norridor.kumpulanlagureligiramadhan.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.norridor.kumpulanlagureligiramadhan.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE value marks an error that is not tied to a particular item.
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String file)
	{
		final Intent intent = new Intent();
		intent.setAction("com.norridor.kumpulanlagureligiramadhan.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String file)
	{
		final Intent intent = new Intent();
		intent.setAction("com.norridor.kumpulanlagureligiramadhan.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			String fileName;
			
			if ("com.norridor.kumpulanlagureligiramadhan.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				fileName = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILENAME");
				if (fileName == null || fileName.length() <= 0)
				{
					return;
				}
				
				if (intent.getBooleanExtra("com.norridor.kumpulanlagureligiramadhan.extra.MERGE_AND_DELETE", false))
				{
					boolean anyChanges = false;
					// A merge-and-delete load never replaces the selected file. The loaded map
					// absorbs the current one, becomes current under currentFileName, and its own
					// file is deleted and marked not found.
					if (!fileName.equals(currentFileName))
					{
						AudioCacheMap cache = getCache(fileName);
						if (cache != null)
						{
							if (cache != null)
							{
								cache.deleteListener = cacheDeleteListener;
								cache.statusListener = cacheStatusListener;
								
								// merge is called on the loaded cache with the current cache as
								// its argument. The loaded object then replaces currentCache.
								if (cache != currentCache && currentCache != null)
								{
									// Merge the loaded cache with the current cache.
									cache.merge(currentCache);
								}
								
								currentCache = cache;
								// The merged map is registered under the active file name, so
								// later saves write it there instead of under the merged file's
								// name.
								registerCache(currentFileName, currentCache);
							}
							
							// Delete the merged cache file.
							File file = AudioCacheService.this.getFileStreamPath(fileName);
							final String filePath = file.getAbsolutePath();
							if (file.exists())
							{
								FileDeleteTask dt =
									new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public void onComplete(boolean success)
										{
										}
									});
								dt.execute(filePath);
							}
							
							// The mark makes startMergeAndDelete skip this name from now on, even
							// if a file with that name appears again. Nothing in this class clears
							// the flag.
							markNotFound(AudioCacheService.this, fileName);
							
							if (cacheRegistry != null)
							{
								cacheRegistry.remove(fileName);
							}
							
							anyChanges = true;
						}
					}
					
					// Notify the loading file listener about the update.
					if (anyChanges)
					{
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}
					return;
				}
				
				// A plain load is applied only if its file is still the selected one. A load that
				// finishes after selectFile has moved on changes nothing here.
				if (fileName.equals(currentFileName))
				{
					// switchToFile takes the map registered under fileName. With shouldLoad true,
					// it merges the in-memory cache into that map when the two are different
					// objects.
					switchToFile(fileName, true);
					if (fileName.equals(queuedFileName))
					{
						queuedFileName = "";
					}
					
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(fileName);
					loadingFileName = "";
				}
			}
			
			// No message needs to be returned to the status listener
			// about the cancellation unless it matches EXTRA_FILENAME
			if ("com.norridor.kumpulanlagureligiramadhan.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				fileName = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILENAME");
				// A cancellation is reported only for the file currently being loaded.
				if (fileName != null
					&& fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			
			if ("com.norridor.kumpulanlagureligiramadhan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				fileName = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILENAME");
				// During a merge-and-delete, a missing file is only marked, so it is not tried
				// again. No error is broadcast in that case.
				if (intent.getBooleanExtra("com.norridor.kumpulanlagureligiramadhan.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			
			if ("com.norridor.kumpulanlagureligiramadhan.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				fileName = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILENAME");
				if (!intent.getBooleanExtra("com.norridor.kumpulanlagureligiramadhan.extra.MERGE_AND_DELETE", false)
					&& fileName != null
					&& fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			// Once saved, broadcast it and load any queued cache file.
			if ("com.norridor.kumpulanlagureligiramadhan.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILENAME");
				// Saver results for any name other than the save in flight are ignored. This
				// includes results that arrive after onDestroy has reset savingFileName.
				if (fileName == null || !fileName.equals(savingFileName))
				{
					return;
				}
				
				// Only a successful save updates lastSaveTime. After a cancel or error,
				// hasChangedSinceSave stays true, so the next saveIfChanged tries again.
				lastSaveTime = System.currentTimeMillis();
				
				final Intent messageIntent = new Intent();
				messageIntent.setAction("com.norridor.kumpulanlagureligiramadhan.AudioCache.broadcast.SAVED");
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(messageIntent);
				
				savingFileName = "";
				
				// A queued file is loaded only after the pending save has finished, whether it
				// succeeded, was cancelled or failed.
				if (queuedFileName != null && queuedFileName.length() > 0)
				{
					loadFile(queuedFileName);
					queuedFileName = "";
				}
			}
			
			if ("com.norridor.kumpulanlagureligiramadhan.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName))
				{
					return;
				}
				
				broadcastCancelled(fileName);
				savingFileName = "";
				
				if (queuedFileName != null && queuedFileName.length() > 0)
				{
					loadFile(queuedFileName);
					queuedFileName = "";
				}
			}
			
			if ("com.norridor.kumpulanlagureligiramadhan.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName))
				{
					return;
				}
				
				broadcastError();
				savingFileName = "";
				
				if (queuedFileName != null && queuedFileName.length() > 0)
				{
					loadFile(queuedFileName);
					queuedFileName = "";
				}
			}
		}
	}
}
