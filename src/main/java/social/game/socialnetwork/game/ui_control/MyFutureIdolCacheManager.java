/*
 * Keeps a pool of suggested game-search users whose profile photos are ready to show. getUsers
 * fetches users from the game creation controller and drops any already held or recently skipped.
 * check() puts the rest into prefetchedUsers and hands each to execute(). execute() either finds
 * the photo already in the image loader's disk cache, or crops and scales it on a thread pool and
 * saves it, then moves the user into loadedUsers. List updates from pool tasks are posted to
 * App.getConnHandler(), and a weakly held size callback hears of totals and of each newly loaded
 * user.
 */
package social.game.socialnetwork.game.ui_control;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.TimeUtils;
import social.game.socialnetwork.game.control.GameCreationController;
import social.game.socialnetwork.model.user.User;

public class MyFutureIdolCacheManager
{
	public interface OnUserLoaded
	{
		public void onLoaded(List<User> users);
		public void onError();
	}

	public interface OnUserSizeCallback
	{
		public void onTotalUserSize(int size);
		public void onChangeUsersSize(User user, int size);
	}

	/**
	 * Batch size asked for when the pool is refilled from selectUsers or clear; refills after
	 * removals ask for ADAPTER_SIZE instead.
	 */
	private static final int MIN_USERS = 24;
	private static final int ADAPTER_SIZE = 12;
	private WeakReference<OnUserSizeCallback> onUserSizeCallbackRef;
	/**
	 * How long a skipped user stays filtered out, in whatever units TimeUtils.getCurrentTime
	 * returns.
	 */
	private static final int TIME_USER_INVISIBLE = 20;
	private boolean isDestroyed = false;

	/**
	 * userId to the time that user was skipped; getUsers reads it to filter fetched users and
	 * drops an entry once its window has passed.
	 */
	private Map<String, Integer> mapRecentUser = new HashMap<>();
	/**
	 * True from check() starting a fetch until its onLoaded or onError runs.
	 */
	private boolean usersLoading = false;

	public static final String DISK_CACHE_PREF = "crop";
	private static int NUMBER_OF_CORES =  Runtime.getRuntime().availableProcessors();
	static
	{
		// Leaves one core free for the caller but keeps at least one thread: 4 cores give 3
		// threads, 1 core gives 1.
		NUMBER_OF_CORES = Math.max(NUMBER_OF_CORES-1, 1);
		Log.d("EEER", "NUMBER_OF_CORES : " + NUMBER_OF_CORES);
	}
	private ExecutorService executorService;

	/**
	 * Target crop size set by setBigBottomContlSize; the value 1 means unset, which the crop code
	 * treats as a square target and uses to skip scaling.
	 */
	private int w = 1;
	private int h = 1;

	/**
	 * Loads the full photo without memory or disk caching, so only the cropped result is stored;
	 * power-of-two sampling reduces the decoded size.
	 */
	private DisplayImageOptions profileOptions = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(false)
		.cacheOnDisk(false)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.displayer(new SimpleBitmapDisplayer())
		.build();

	/**
	 * Single shared retry task, so at most one delayed refetch is pending at a time.
	 */
	private MyRunnable serachUserRun = new MyRunnable();


	public MyFutureIdolCacheManager()
	{
		isDestroyed = false;
		executorService = Executors.newFixedThreadPool(NUMBER_OF_CORES);
	}

	/**
	 * The load paths read onUserSizeCallbackRef with no null check, so callers set this before
	 * selectUsers or clear start a load.
	 */
	public void setOnUserSizeCallback(OnUserSizeCallback callback)
	{
		this.onUserSizeCallbackRef = new WeakReference<OnUserSizeCallback>(callback);
		callback.onChangeUsersSize(null, loadedUsers.size());
	}

	/**
	 * Refills with MIN_USERS only when 12 or fewer users are loaded.
	 */
	public void selectUsers()
	{
		Log.d("GCA", "users.size() " + loadedUsers.size());

		if (loadedUsers.size() > ADAPTER_SIZE)
		{
			Log.d("GCA", "users.size() > MIN_USERS/2");
		}
		else
		{
			check(MIN_USERS);
		}
	}

	/**
	 * Also forgets the skip history, so previously skipped users can come back in the next fetch.
	 */
	public void clear()
	{
		prefetchedUsers.clear();
		loadedUsers.clear();
		mapRecentUser.clear();
		check(MIN_USERS);
	}

	/**
	 * Pool tasks still running for these users find them gone from prefetchedUsers and so do not
	 * add them to loadedUsers.
	 */
	public void reset()
	{
		prefetchedUsers.clear();
	}

	private List<User> prefetchedUsers = new ArrayList<>();
	protected List<User> loadedUsers = new ArrayList<>();

	public List<User> getPrefetchedUsers()
	{
		return prefetchedUsers;
	}

	public List<User> getLoadedUsers()
	{
		return loadedUsers;
	}

	public User getFirst()
	{
		return loadedUsers != null && loadedUsers.size() != 0 ? loadedUsers.get(0) : null;
	}

	/**
	 * removeAll matches by equals, so a later entry equal to one of the first amount entries is
	 * removed too. Example: 10 loaded and amount 3 leaves 7, and since 7 is at most 12, check(12)
	 * fetches more.
	 */
	public void clearFirstAmount(int amount)
	{
		if (amount >= loadedUsers.size())
		{
			loadedUsers.clear();
		}
		else if (amount > 0)
		{
			List<User> removable = new ArrayList<>(amount);
			for (int i = 0; i < amount; i++)
			{
				removable.add(loadedUsers.get(i));
			}

			loadedUsers.removeAll(removable);
		}

		check(ADAPTER_SIZE);
	}

	/**
	 * An amount of 0 never equals ++counter, because counter is at least 1 on the first
	 * comparison, so every loaded id is returned.
	 */
	public List<String> getUserIdList(int amount)
	{
		List<String> retUsers = new ArrayList<>(amount);

		int counter = 0;
		for (User u : loadedUsers)
		{
			retUsers.add(u.userId);
			if (amount == ++counter)
				break;
		}

		return retUsers;
	}

	/**
	 * Swap-remove: the last user moves into pos, so order changes. pos must be a valid index; when
	 * pos is the last index the set is a no-op and the last user is just removed.
	 */
	public void replace(int pos, boolean isSmallImgs)
	{
		loadedUsers.set(pos, loadedUsers.get(loadedUsers.size() - 1));
		loadedUsers.remove(loadedUsers.size() - 1);

		if (applyCheck(isSmallImgs))
		{
			check(ADAPTER_SIZE);
		}
	}

	/**
	 * Besides removing the user, records the skip time and deletes the user's cropped image; it
	 * refills only once loadedUsers is empty.
	 */
	public void skipUser(User user)
	{
		if (user != null)
		{

			prefetchedUsers.remove(user);
			loadedUsers.remove(user);
			mapRecentUser.put(user.userId, TimeUtils.getCurrentTime());
			ImageLoader.getInstance().getDiskCache().remove(MyFutureIdolCacheManager.DISK_CACHE_PREF + user.userId);
			Log.d("EEER", "loadedUsers.size : " + loadedUsers.size());

			if(applyCheck(false))
			{
				check(ADAPTER_SIZE);
			}
		}
	}

	/**
	 * Same as skipUser(User), but in small-image mode it also refills when 11 users remain.
	 */
	public void skipUser(User user, boolean isSmallImgs)
	{
		if (user != null)
		{
			prefetchedUsers.remove(user);
			loadedUsers.remove(user);
			mapRecentUser.put(user.userId, TimeUtils.getCurrentTime());// to remove from collection
			ImageLoader.getInstance().getDiskCache().remove(MyFutureIdolCacheManager.DISK_CACHE_PREF + user.userId);
			Log.d("EEER", "loadedUsers.size : " + loadedUsers.size());

			if (applyCheck(isSmallImgs))
			{
				check(ADAPTER_SIZE);
			}
		}
	}

	/**
	 * Example: with 12 loaded in small-image mode, removing one leaves 11 and returns true.
	 * Otherwise only an empty list triggers a refill.
	 */
	private boolean applyCheck(boolean isSmallImgs)
	{
		return (isSmallImgs && loadedUsers.size() == ADAPTER_SIZE - 1)
				|| loadedUsers.size() == 0;
	}

	private void check(int amountToLoad)
	{
		// Does nothing while more than 12 users are loaded. usersLoading is cleared in onLoaded
		// and onError.
		if (loadedUsers.size() <= ADAPTER_SIZE)
		{
			usersLoading = true;

			getUsers(amountToLoad, new OnUserLoaded()
			{
				@Override
				public void onLoaded(List<User> newUsers)
				{
					// New users wait in prefetchedUsers until execute moves them; execute returns
					// early outside game search, so such users remain prefetched.
					prefetchedUsers.addAll(newUsers);
					Log.d("EEER", "onLoaded : " + newUsers.size());
					usersLoading = false;

					OnUserSizeCallback onUserSizeCallback = onUserSizeCallbackRef.get();
					if (onUserSizeCallback != null)
						onUserSizeCallback.onTotalUserSize(prefetchedUsers.size() + loadedUsers.size());

					for (User u : newUsers)
					{
						execute(u);
					}
				}

				@Override
				public void onError()
				{
					usersLoading = false;
				}
			});
		}
	}

	/**
	 * Reports true whenever any user is held, not only while a fetch is in flight.
	 */
	public boolean isLoading()
	{
		return (prefetchedUsers.size() + loadedUsers.size()) > 0 || usersLoading;
	}

	public int getTotalSize()
	{
		return prefetchedUsers.size() + loadedUsers.size();
	}

	/**
	 * Pool tasks read w and h when they run, so a new size affects crops that have not yet reached
	 * the crop step.
	 */
	public void setBigBottomContlSize(int

											  newW, int newH)
	{
		if (w != 1 && h != 1 && h != newH)
		{
		}

		this.w = newW;
		this.h = newH;

		Log.d("EEER", "W : " + w + " h : " + h);
	}

	private void execute(final User user)
	{
		if (!CtrlReg.get().gameCreationController.isInGameSearch())
		{
			Log.d("App_ERROR", "trying execute idolManager task , while not in game search");
			return;
		}


		// The suffix is added only to http URLs of at least 5 characters; other values are looked
		// up as given.
		String url = user.profilePhotoUrl;
		if(url != null && url.length() >= 5 && url.startsWith("http"))
		{
			url += AvatarLoader.PROFILE_SUFFIX;
		}

		// Looks the photo up by its URL; a hit moves the user to loadedUsers at once, with no
		// crop.
		File f  = ImageLoader.getInstance().getDiskCache().get(url);

		if (f != null)
		{
			Log.i("EEER", "Exists in cache");

			prefetchedUsers.remove(user);
			loadedUsers.add(user);

			Log.d("EEER", "loadedUsers.size : " + loadedUsers.size());

			OnUserSizeCallback onUserSizeCallback = onUserSizeCallbackRef.get();
			if (onUserSizeCallback != null)
				onUserSizeCallback.onChangeUsersSize(user, loadedUsers.size());
		}
		else
		{
			// destroy() nulls the pool, so a load that arrives afterwards is dropped here.
			if (executorService == null)
			{
				// Once destroyed, no new pool is made; otherwise a missing pool is recreated.
				if (isDestroyed)
					return;
				executorService = Executors.newFixedThreadPool(NUMBER_OF_CORES);
				App.printStackTrace("executorService = Executors.newFixedThreadPool(NUMBER_OF_CORES);");
			}

			executorService.execute(new Runnable()
			{
				@Override
				public void run()
				{
					String url = user.profilePhotoUrl;
					if(url != null && url.length() >= 5 && url.startsWith("http"))
					{
						url += AvatarLoader.PROFILE_SUFFIX;
					}

					// Synchronous load on a pool thread; null means the download or decode failed.
					Bitmap bitmap = ImageLoader.getInstance().loadImageSync(url, profileOptions);
					if(bitmap == null)
					{
						Log.d("EEER", "fail : " + url);
						// Dropped on the handler thread, where the lists are changed by the posted
						// tasks.
						App.getConnHandler().post(new Runnable()
						{
							@Override
							public void run()
							{
								prefetchedUsers.remove(user);

								OnUserSizeCallback onUserSizeCallback = onUserSizeCallbackRef.get();
								if (onUserSizeCallback != null)
									onUserSizeCallback.onTotalUserSize(prefetchedUsers.size() + loadedUsers.size());

							}
						});

						return;
					}
					else
					try
					{
						Log.d("EEER", "onLoadingComplete : " + user.userId);

						Log.i("EEER", "btm w : " + bitmap.getWidth() + "    btm h : " + bitmap.getHeight());

						Bitmap dstBmp;

						// Integer division compares aspect ratios. Example: an 800x600 photo with
						// w=300 and h=400 gives 2 >= 1, so it is center-cropped to 450x600. A
						// 600x800 photo with w=400 and h=300 gives 1 < 2, so the top 600x450 is
						// kept.
						if (bitmap.getWidth() / w >= bitmap.getHeight() / h)
						{
							dstBmp = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getHeight() * w / h, bitmap.getHeight());

							// проверка
							Log.i("EEER"
									, " l :" + (bitmap.getWidth() - bitmap.getHeight() * w / h) / 2
									+ "  t :" + 0
									+ "  r :" + bitmap.getHeight() * w / h
									+ "  b :" + bitmap.getHeight());
						}
						else
						{
							dstBmp = Bitmap.createBitmap(
									bitmap,
									0,
									0,
									bitmap.getWidth(),
									bitmap.getWidth() * h / w);

							// проверка
							Log.i("EEER"
									, " l :" + 0
									+ "  t :" + 0
									+ "  r :" + bitmap.getWidth()
									+ "  b :" + bitmap.getWidth() * h / w);
						}

						Log.i("EEER", "dstBmp.w : " + dstBmp.getWidth() + "    dstBmp.h : " + dstBmp.getHeight());

						// Scales down only when a size is set and the crop exceeds it in both
						// dimensions. Two fits are computed, width w or height h, and the one with
						// the larger width is kept. Example: 450x600 with w=300 and h=400 gives
						// 300x400 both ways.
						if (w != 1 && h != 1)
						{
							if (dstBmp.getWidth() > w && dstBmp.getHeight() > h)
							{
								int createW = w;
								int createH = (int) ((float) (w * dstBmp.getHeight()) / dstBmp.getWidth());

								int createW2 = (int) ((float) (h * dstBmp.getWidth()) / dstBmp.getHeight());
								int createH2 = h;

								if (createW > createW2)
									dstBmp = Bitmap.createScaledBitmap(dstBmp, createW, createH, false);
								else
									dstBmp = Bitmap.createScaledBitmap(dstBmp, createW2, createH2, false);

								Log.i("EEER", "createScaledBitmap dstBmp.w : " + dstBmp.getWidth() + "    dstBmp.h : " + dstBmp.getHeight());
							}
						}

						Log.d("EEER", "user.userId " + user.userId);
						// Saved under DISK_CACHE_PREF plus userId, the key skipUser deletes.
						ImageLoader.getInstance().getDiskCache().save(MyFutureIdolCacheManager.DISK_CACHE_PREF + user.userId, dstBmp);

						bitmap.recycle();
						dstBmp.recycle();
						Log.d("EEER", "end task in executor");

					}
					catch (IOException e)
					{
						// Even when the save fails, the post below still moves the user to
						// loadedUsers.
						App.printException(e);
					}



					// If the user was skipped, reset or cleared meanwhile, only the total is
					// reported; otherwise the user becomes loaded.
					App.getConnHandler().post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!prefetchedUsers.contains(user))
							{
								OnUserSizeCallback onUserSizeCallback = onUserSizeCallbackRef.get();
								if (onUserSizeCallback != null)
									onUserSizeCallback.onTotalUserSize(prefetchedUsers.size() + loadedUsers.size());

								Log.d("EEER", "!prefetchedUsers.contains(user)");
							} else
							{
								prefetchedUsers.remove(user);
								loadedUsers.add(user);

								Log.d("EEER", "loadedUsers.size : " + loadedUsers.size());

								OnUserSizeCallback onUserSizeCallback = onUserSizeCallbackRef.get();
								if (onUserSizeCallback != null)
									onUserSizeCallback.onChangeUsersSize(user, loadedUsers.size());
							}
						}
					});
				}
			});
		}
	}

	/**
	 * shutdownNow interrupts running crop tasks. isDestroyed stops execute from making a new pool
	 * and makes onNotInGameSearch report an error.
	 */
	public void destroy()
	{
		executorService.shutdownNow();
		executorService = null;

		isDestroyed = true;
		App.getConnHandler().removeCallbacks(serachUserRun);
	}

	/**
	 * Holds the count and listener of the fetch that came back empty; run clears wasStarted so a
	 * later empty result can schedule another retry.
	 */
	private class MyRunnable implements Runnable
	{
		public int count;
		public OnUserLoaded listener;
		public boolean wasStarted = false;

		@Override
		public void run()
		{
			serachUserRun.wasStarted = false;
			getUsers(count, listener);
		}
	};

	/**
	 * The listener is always called, even with an empty list. An empty result schedules one retry
	 * after 10 seconds, and a non-empty one cancels any pending retry.
	 */
	public void getUsers(final int count, final OnUserLoaded listener)
	{
		Log.d("GCA", "getUsers  count : " + count);
		CtrlReg.get().gameCreationController.getGameSuggestedUsers(count, new GameCreationController.OnGameSuggestedUserListener()
		{
			@Override
			public void receiveUsers(List<User> users)
			{
				Log.d("GCA", " receiveUsers  user.size : " + users.size());

				// Both removals rely on User.equals to match users already held.
				users.removeAll(prefetchedUsers);
				users.removeAll(loadedUsers);

				int currentTime = TimeUtils.getCurrentTime();
				List<User> toBeRemovedUsers = new LinkedList<>();

				for (User user : users)
				{
					// Example: a user skipped at 100 is dropped when the current time is 110,
					// since 10 < 20. At 125 the user is kept and the entry is deleted.
					Integer time = mapRecentUser.get(user.userId);
					if (time != null && (currentTime - time) < TIME_USER_INVISIBLE)
					{
						toBeRemovedUsers.add(user);
					}
					else
					{
						// this user we can get to collection
						mapRecentUser.remove(user.userId);
					}
				}

				users.removeAll(toBeRemovedUsers);

				Log.d("GCA", " receiveUsers AFTER CLEAN user.size : " + users.size());

				if (users.size() == 0)
				{
					// While a retry is pending, its count and listener are not replaced.
					if (!serachUserRun.wasStarted)
					{
						Log.d("GCA", "postDelayed searchUserRun");
						serachUserRun.wasStarted = true;
						serachUserRun.count = count;
						serachUserRun.listener = listener;

						App.getConnHandler().postDelayed(serachUserRun, 10000);
					}
				}
				else
				{
					Log.d("GCA", "removeCallbacks searchUserRun");
					App.getConnHandler().removeCallbacks(serachUserRun);
					serachUserRun.wasStarted = false;
				}

				listener.onLoaded(users);
			}

			@Override
			public void onError()
			{
				listener.onError();
			}

			@Override
			public void onNotInGameSearch()
			{
				// When not destroyed, search is restarted and getUsers runs again on success. The
				// listener gets onError at once so usersLoading clears; noLocation and onError
				// from the restart do nothing.
				if(isDestroyed)
				{
					listener.onError();
				}
				else
				{
					CtrlReg.get().gameCreationController.leaveGameSearchImmidaiatly();

					CtrlReg.get().gameCreationController.startGameSearch(new GameCreationController.OnStartGameSearch()
					{
						@Override
						public void onSuccess()
						{
							getUsers(count, listener);
						}

						@Override
						public void noLocation()
						{

						}

						@Override
						public void onError()
						{

						}
					});

					listener.onError();
				}
			}
		});
	}
}
