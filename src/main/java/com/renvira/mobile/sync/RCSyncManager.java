/*
 * Drives two-way sync between the local library and the server on one background worker.
 * startSyncWorker submits a loop to a single-thread executor that fetches queued SyncTasks in
 * batches. Consecutive "bulk" tasks of one collection go out as one CollectionBulkRequest; other
 * tasks run one by one through syncTask, which dispatches to pull, upload, subscription and
 * metadata handlers. Request failures leave handleReqError as exceptions that the batch or the
 * worker turns into closed or re-queued tasks, maintenance mode or a library reset. Changes seen
 * during a pass collect in _changedSyncData and go out as UI notifications from
 * finalizeSyncChanges.
 */
package com.renvira.mobile.sync;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.RenviraConfig;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.CollectionListObject;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.CollectionSmartListObject;
import com.renvira.mobile.document.ItemFileObject;
import com.renvira.mobile.document.ItemTagsObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.downloader.CollectionDownloader;
import com.renvira.mobile.downloader.DownloadObject;
import com.renvira.mobile.downloader.FullTextDownloader;
import com.renvira.mobile.downloader.SyncPushUpload;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.migration.MigrationManager;
import com.renvira.mobile.misc.AppReview;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.InstitutionProxies;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.ReferenceTypeParser;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.protocol.AliasesRequest;
import com.renvira.mobile.protocol.CollectionAllRequest;
import com.renvira.mobile.protocol.CollectionBulkRequest;
import com.renvira.mobile.protocol.CollectionFetchRequest;
import com.renvira.mobile.protocol.CollectionFilePendingReq;
import com.renvira.mobile.protocol.CollectionItemRequest;
import com.renvira.mobile.protocol.CollectionListsRequest;
import com.renvira.mobile.protocol.CollectionRequest;
import com.renvira.mobile.protocol.CollectionSmartListsRequest;
import com.renvira.mobile.protocol.CollectionTagsRequest;
import com.renvira.mobile.protocol.DataRequest;
import com.renvira.mobile.protocol.GetInstProxiesRequest;
import com.renvira.mobile.protocol.RegisterAppRequest;
import com.renvira.mobile.protocol.UserDetailsRequest;
import com.renvira.mobile.protocol.WebFiltersRequest;
import com.renvira.mobile.queryparser.QueryGenerator;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.views.MenuView;

import io.sentry.Sentry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class RCSyncManager
{
	/**
	 * Thrown by handleReqError for any failure other than HTTP 503 and network status -4. Its
	 * message is the response text or "sync", and req holds the failed request when it is a
	 * CollectionRequest, so handleSyncErrorForException can read its status code and error.
	 */
	public static class SyncException extends Exception
	{

		public SyncException(String message)
		{
			super(message);
		}

		public CollectionRequest req;
		int statusCode;
	}

	/**
	 * Shared instance, created on first use by defaultManager.
	 */
	private static RCSyncManager _instance;

	/**
	 * Object id of the SyncTask whose file upload is running. It is set after startFileUpload
	 * succeeds and cleared by the upload listener. While it is set, syncUploadObjectFile starts no
	 * other "toupload" task, so at most one upload runs at a time.
	 */
	private String _currentUploadTaskId;

	/**
	 * Set when a full-text download ran during the current pass; finalizeSyncChanges then removes
	 * the type-1 menu notification. startSyncWorker clears it each time it submits a worker.
	 */
	private boolean _fulltextTriggered = false;
	/**
	 * Set while the full-text consent dialog is shown, so later passes do not queue it again.
	 */
	private boolean _fulltextAsking = false;

	/**
	 * Together with the maintenance and reset flags, this feeds toStopSync, which every loop
	 * checks before each step.
	 */
	private boolean _syncEnabled = true;
	/**
	 * When true, network, maintenance and sync errors are not shown as alerts. startSync forces it
	 * off while the user's "firstsync" flag is still set.
	 */
	private boolean _doSilentCollection = true;
	/**
	 * Read once per worker pass; when true, the start tasks are queued and the flag is cleared.
	 */
	private boolean _doQueueStartTasks = true;
	private boolean _doDisplaySubAlerts = true;
	/**
	 * Set by putintoMaintance after an HTTP 503 and cleared by the delayed disableMaintance call;
	 * while set, toStopSync stops every loop.
	 */
	private boolean _maintanceMode = false;
	/**
	 * Set when a collection reset is needed; toStopSync then halts sync until disableResetMode is
	 * called.
	 */
	private boolean _resetMode = false;
	private boolean _alreadyBlocking = false;
	private boolean _disableBlocking = false;
	/**
	 * Held from the moment a worker is submitted until it finishes. startSyncWorker refuses a
	 * second worker while it is set, and startSync refuses to start.
	 */
	private boolean _syncWorkerBlocked = false;
	/**
	 * Held while a file upload runs, from startFileUpload until the listener reports the end, so
	 * startSync refuses to start during an upload.
	 */
	private boolean _syncUploadBlocked = false;

	/**
	 * Pending UI change notices keyed by kind ("menu", "collection", "list", "smartlist",
	 * "itemView", "tags"), each holding a list of distinct ids. Access is synchronized on the map
	 * because the worker and other callers both add to it.
	 */
	private final HashMap<String, Vector<String>> _changedSyncData = new HashMap<>() ;

	private BlockingQueue<Runnable> _collWorkQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Created in the constructor with exactly one thread and an unbounded queue, so submitted
	 * workers run one after another and never in parallel.
	 */
	private ThreadPoolExecutor _syncQueue = null;

	private final static int KEEP_ALIVE_TIME = 12000000;
	private final static TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

	/**
	 * Task store that the worker fetches batches from and closes finished tasks in.
	 */
	private final SyncTasks _syncTasks = new SyncTasks();

	/**
	 * Set while updateAppMetadataFn is running; updateAppMetadata refuses to start a second run
	 * while it is true.
	 */
	private boolean _appMetadataStarted = false;
	/**
	 * SHA-256 signatures of messages already sent to Sentry, so captureMessage sends each distinct
	 * message only once for the lifetime of this manager.
	 */
	private final HashMap<String, String> _messageControl = new HashMap<>();

	/**
	 * Shared out-flag passed to PdfDocObject.handleSyncData and to the wipe calls. It is reset
	 * before each use and read afterwards to decide whether a "tags" change is recorded.
	 */
	private final AtomicBoolean _tagsChanged = new AtomicBoolean();

	/**
	 * Ids that updateBusy has marked busy; "*" stands for the whole sync pass.
	 */
	private HashMap<String, String> _collectionStatus = new HashMap<String, String>();

	/**
	 * When true, the next worker pass runs fixPendingUploads once. startSync sets it.
	 */
	private boolean _resetPendingOnSync = false;
	/**
	 * Set by requestInterrupt to cut the current job short. syncTasks clears it when it acts on
	 * it, while syncObjectsFor and handlePostprocess only read it.
	 */
	private boolean _interruptSyncJob = false;
	/**
	 * Makes the worker preload ReferenceTypeParser once, on its first pass.
	 */
	private boolean _doPreload = true;

	/**
	 * Receives progress and the end of the upload started by startFileUpload, and moves the
	 * tracked upload task between its states.
	 */
	private DownloadObject.Listener _uploadListener = new DownloadObject.Listener()
	{
		@Override
		public void downloadStart(DownloadObject object, boolean started)
		{
			// startFileUpload has already set the block before starting; this keeps it set once
			// the upload has really begun.
			if(started)
				_syncUploadBlocked = true;
		}

		@Override
		public void downloadEnd(DownloadObject object, boolean success)
		{
			// Closes the job progress opened by the first progress event, then releases the upload
			// block whatever the outcome.
			jobProgressEnd();
			_syncUploadBlocked = false;

			if(_currentUploadTaskId == null)
				return;

			SyncTask task = _syncTasks.taskWithId(_currentUploadTaskId);
			_currentUploadTaskId = null;
			if(task == null)
				return;

			// On success the task moves to "uploaded" and the worker is restarted after 50 ms, so
			// the "uploaded" branch of syncUploadObjectFile marks the task executed and queues the
			// pending-upload check.
			if(success)
			{
				task.action = "uploaded";
				task.save();
				startSyncWorker(0.05f);
				return;
			}

			//retry the upload later
			task.action = "toupload";
			task.save();
			endSyncUpload(false);
		}

		@Override
		public void downloadProgress(DownloadObject object, long current, long total, boolean first, long added)
		{
			// The first progress event carries the total size, so the job progress is opened with
			// it before the first increment is added.
			if(first)
				jobProgressStart(total);
			jobProgressAdd(added);
		}

		@Override
		public void downloadPdfVerify(DownloadObject object, boolean valid)
		{
		}
	};

	/**
	 * Callback for requestFinish. The result is true when the worker stopped within the wait
	 * limit.
	 */
	public abstract static class FinishListener
	{
		public abstract void onFinish(boolean result);
	}

	/**
	 * Builds the executor with one core thread and one maximum thread over the unbounded work
	 * queue, so every startSyncWorker submission runs in order.
	 */
	public RCSyncManager()
	{
		if(_syncQueue == null)
		{
			_collWorkQueue = new LinkedBlockingQueue<Runnable>();
			_syncQueue = new ThreadPoolExecutor(1, 1, KEEP_ALIVE_TIME,
				KEEP_ALIVE_TIME_UNIT, _collWorkQueue);
		}
	}

	/**
	 * Lazily creates the shared manager. Dialog buttons and listeners use it to restart the
	 * worker.
	 */
	public static RCSyncManager defaultManager()
	{
		if(_instance == null)
			_instance = new RCSyncManager();
		return _instance;
	}

	public void setEnabled(boolean enabled)
	{
		_syncEnabled = enabled;
	}

	/**
	 * True only when sync has been switched off through setEnabled(false).
	 */
	public boolean isDisabled()
	{
		return _syncEnabled == false;
	}

	/**
	 * Gate for a full sync. It checks login, the enabled state and a running worker or upload
	 * before it changes anything, so a refused call leaves all state untouched. In maintenance
	 * mode it only shows an alert when the run is not silent. When it goes ahead, a non-silent run
	 * adds 40 to the review score, the next pass is asked to reset pending uploads, and syncAll
	 * queues the start tasks.
	 */
	public boolean startSync()
	{
		if(Settings.Companion.validateLogin() == false)
			return false;

		if(_syncEnabled == false)
			return false;

		if(_syncUploadBlocked || _syncWorkerBlocked)
			return false;

		if(_maintanceMode)
		{
			if(!_doSilentCollection)
				Helpers.showAlert(R.string.sync_waitmaintance, R.string.network_general_title);

			return false;
		}

		if(!_doSilentCollection)
			AppReview.addReviewScore(40);

		_resetPendingOnSync = true;
		this.syncAll();

		return true;
	}

	/**
	 * Restarts the worker when a connection returns for a logged-in user whose main view has
	 * started. The delay is 15 s when Wi-Fi is up, including when cellular is up too, and 9 s on
	 * cellular alone.
	 */
	public void netStatusOnWifi(boolean wifi, boolean cellular)
	{
		if(wifi || cellular)
		{
			if(!Settings.Companion.isUserLogged())
				return;

			if(MainActivity.main().mainViewStarted())
			{
				if(wifi)
				{
					this.startSyncWorker(15.0f);
				}
				else
				{
					this.startSyncWorker(9.0f);
				}
			}
		}
	}

	/**
	 * Interrupts the running batch so that it ends early, then asks for start tasks. If a worker
	 * is already running, startSyncWorker returns at once, but that worker still reads
	 * _doQueueStartTasks in its next pass or in its idle wait.
	 */
	public void queueStartTasks()
	{
		this.requestInterrupt();
		_doQueueStartTasks = true;
		startSyncWorker(3.0f);
	}

	/**
	 * Sets the mode flags for the next pass, then delegates to startSync(). A silent run also
	 * registers the app. While the user's "firstsync" flag is still set the run is never silent,
	 * so errors during the first sync are shown.
	 */
	public boolean startSync(boolean isSilent, boolean displayAlerts, boolean resetPending, boolean queueTasks)
	{
		if(!Settings.Companion.validateLogin())
			return false;

		if(isSilent)
			this.registerApp();

		_doQueueStartTasks = queueTasks;
		_doSilentCollection = isSilent;
		_resetPendingOnSync = resetPending;

		boolean firstSync = Settings.Companion.getUserBool("firstsync", true, Settings.Companion.getUserId(), false);
		if(firstSync)
			_doSilentCollection = false;

		_doDisplaySubAlerts = displayAlerts;
		return this.startSync();
	}

	/**
	 * Only releases the upload block; the status argument is not read.
	 */
	public void endSyncUpload(boolean status)
	{
		_syncUploadBlocked = false;
	}

	/**
	 * Clears maintenance mode and removes the type-3 menu notification that putintoMaintance
	 * added.
	 */
	public void disableMaintance()
	{
		_maintanceMode = false;
		RCJSONObject queryData = new RCJSONObject();
		queryData.putObject("type", 3);
		MainActivity.main().menu().removeNotification(queryData);
	}

	/**
	 * Stops sync, because toStopSync is true while the flag is set, and shows a persistent type-3
	 * notification. The Handler is created inside runOnUiThread, so disableMaintance runs on the
	 * UI thread after timesec seconds; the worker passes 10.0f, which gives a 10000 ms delay.
	 */
	private void putintoMaintance(final float timesec)
	{
		_maintanceMode = true;

		MainActivity.main().runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				RCJSONObject data = new RCJSONObject();
				data.putObject("title", MainActivity.main().getString(R.string.sync_waitmaintance_title));
				data.putObject("action", "maintance");
				data.putObject("type", 3);
				data.putObject("persistent", 1);
				MainActivity.main().menu().appendNotification(data);

				Handler hand = new Handler();
				hand.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						RCSyncManager.this.disableMaintance();
					}
				}, (long)(timesec * 1000.0f));
			}
		});
	}

	/**
	 * Fetches the user details, stores them and compares the licence state before and after. A
	 * licence that turns on resets the stored tips of all collections; any change marks the user's
	 * collection and the menu as changed. A failure goes to handleReqError, which throws for every
	 * status but 1, so the menu notification below is only updated after a success. Always returns
	 * true; syncTask reads the licence state separately as the task's status.
	 */
	private boolean updateSubscription() throws Exception
	{
		Notifications.defaultNot().notify("collections:busy", "*", 
			new HashMap<String, Object>() {{ put("busy", true); }});

		RCJSONObject subscriptionStatus;

		UserDetailsRequest request = UserDetailsRequest.request(null);
		int status = request.startBlocked();

		if(status == 1)			
		{
			boolean prevState = Settings.Companion.syncLicenseEnabled();
			//save the new state
			subscriptionStatus = request.responseJSONObject(false);
			Settings.Companion.setupUserFromData(subscriptionStatus);
			boolean newState = Settings.Companion.syncLicenseEnabled();

			// Only the off-to-on change resets tips, so collections are pulled again once sync is
			// allowed.
			if(prevState == false && newState == true)
				this.resetCollectionTips();

			if(prevState != newState)
			{
				this.addSyncChange("collection", Settings.Companion.getUserId());
				this.addSyncChange("menu", "*");
			}

			// In a non-silent run, a disabled licence explains itself with an alert.
			if(!_doSilentCollection && !newState)
				displaySubscriberAlert();

			Notifications.defaultNot().notify("collections:busy", "*",
				new HashMap<String, Object>() {{ put("busy", false); }});
		}
		else 
		{
			Notifications.defaultNot().notify("collections:busy", "*", 
				new HashMap<String, Object>() {{ put("busy", false); }});
			this.handleReqError(status, request);
		}

		//set notifications based on subscription status
		MenuView menuView = MainActivity.main().menu();
		if(menuView != null)
		{
			RCJSONObject queryData = new RCJSONObject();
			queryData.put("title", MainActivity.main().getString(R.string.sync_notenabled));
			queryData.put("action", "noacc");
			queryData.put("type", 2);
			queryData.put("persistent", 1);

			if(Settings.Companion.syncLicenseEnabled() == false)
			{
				menuView.appendNotification(queryData);
			}
			else 
			{
				menuView.removeNotification(queryData);
			}
		}
		return true;
	}

	/**
	 * Shown in a non-silent run whose licence check left sync disabled. If the stored licence is
	 * active, the type-2 notification is removed; otherwise the alert text depends on whether the
	 * trial was already used. It returns quietly when user data or the licence object is missing.
	 */
	private void displaySubscriberAlert()
	{
		RCJSONObject userData = Settings.Companion.getUserData();
		if(userData == null)
			return;

		RCJSONObject licenceData = userData.getJSONObject("licence");
		if(!licenceData.valid())
			return;
		boolean active = licenceData.getObjectBoolean("active");
		boolean hasTrial = licenceData.getObjectBoolean("used_trial");

		if(active)
		{
			MenuView menu = MainActivity.main().menu();
			if(menu != null)
			{
				RCJSONObject queryData;
				queryData = new RCJSONObject(); 
				queryData.putObject("type", 2);
				menu.removeNotification(queryData);
			}
		}
		else 
		{
			if(hasTrial)
				Helpers.showAlert(R.string.sync_push_expired_message, R.string.sync_push_expired_title);
			else 
				Helpers.showAlert(R.string.sync_push_notenabled_message, R.string.sync_push_notenabled_title);
		}
	}

	/**
	 * Keeps checkUpdate from starting a second check while one is running. It is cleared when the
	 * fetch returns nothing and again once the result reaches the UI thread.
	 */
	static boolean checkingForUpdate = false;

	/**
	 * Fetches the version data on a new thread and compares it on the UI thread. Both versions are
	 * parsed as floats: "2.5" against an installed "2.4" shows the update dialog and adds a type-4
	 * notification, while a value that cannot be parsed stays 0 and shows nothing. An installed
	 * version that is equal or newer removes the type-4 notification, and a minOSVersion above the
	 * device SDK level skips the check.
	 */
	public static void checkUpdate()
	{
		if(checkingForUpdate == true || Settings.Companion.validateLogin() == false)
			return;

		checkingForUpdate = true;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				CollectionDownloader.defaultDownloader();
				final String url = Settings.Companion.getVersionUri();
				final String verdata = Helpers.getUriContent(url, true);
				// Nothing was fetched, so the guard is cleared and a later call can check again.
				if(verdata == null || verdata.length() == 0)
				{
					checkingForUpdate = false;
					return;
				}

				final MainActivity main = MainActivity.main();
				main.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						checkingForUpdate = false;
						//check and show download link
						if(verdata != null)
						{
							RCJSONObject data = RCJSONObject.create(verdata);
							if(data != null)
							{
								{
									Integer minOSVersion = data.numberForKey("minOSVersion");
									if(minOSVersion != null && minOSVersion > 0 
										&& Build.VERSION.SDK_INT < minOSVersion)
										return;
								}

								String verStr = data.getString("currentVersion");
								final String urlStr = data.getString("updateUrl"); 
								String curVerStr;

								try
								{
									curVerStr = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
								}
								catch (PackageManager.NameNotFoundException e)
								{
									return;
								}
								String notice = data.getString("noticeText"); 

								if(verStr != null && curVerStr != null)
								{
									float newVer = 0, currentVer = 0;
									try
									{
										newVer = Float.parseFloat(verStr);
										currentVer = Float.parseFloat(curVerStr);
									}
									catch (NumberFormatException e)
									{
									}
									if(newVer != 0 && currentVer != 0)
									{
										if(newVer > currentVer)
										{
											if(notice == null)
												notice = "An update to Papers is available.";

											// The dialog needs a live activity; a destroyed one
											// ends the check without showing anything.
											if(MainActivity.isMainDestroyed())
												return;

											AlertDialog.Builder builder = new AlertDialog.Builder(main);
											builder.setMessage(Helpers.fromHtml(notice));
											builder.setCancelable(false);
											builder.setPositiveButton(R.string.update_yes, new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													dialog.dismiss();

													// Opens updateUrl in whatever app handles
													// ACTION_VIEW for that URI.
													Intent intent = new Intent(Intent.ACTION_VIEW,
													Uri.parse(urlStr));
													main.startActivity(intent);
												}
											});
											builder.setNegativeButton(R.string.update_no, new DialogInterface.OnClickListener() 
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													dialog.dismiss();
												}
											});
											builder.show();

											MenuView menu = MainActivity.main().menu();
											if(menu != null && urlStr != null)
											{
												RCJSONObject queryData = new RCJSONObject();
												queryData.putObject("title", MainActivity.main().getString(R.string.update_rc));
												queryData.putObject("action", "appupdate");
												queryData.putObject("data", urlStr);
												queryData.putObject("type", 4);
												queryData.putObject("persistent", 0);
												menu.appendNotification(queryData);
											}
										}
										else 
										{
											MenuView menu = MainActivity.main().menu();
											if(menu != null)
											{
												RCJSONObject queryData = new RCJSONObject(); 
												queryData.putObject("type", 4);
												menu.removeNotification(queryData);
											}
										}
									}
								}
								else 
									checkingForUpdate = false;
							}
						}
					}
				});
			}
		}).start();
	}

	public void disableBlocked()
	{
		_disableBlocking = true;
	}

	/**
	 * Clears _disableBlocking unless _alreadyBlocking is set; it never waits.
	 */
	public void waitBlocked()
	{
		if(_alreadyBlocking)
			return;
		_disableBlocking = false;
		return;
	}

	/**
	 * Registers the app once per user and build. The stored flag is checked on the calling thread
	 * and the request is sent on a new thread; the flag is written on the UI thread only after
	 * status 1, so a failed registration is tried again on the next silent sync.
	 */
	private void registerApp()
	{
		final MainActivity main = MainActivity.main();
		if(!Settings.Companion.isUserLogged())
			return;
		if(MainActivity.isMainDestroyed())
			return;

		Settings settings = Settings.Companion.storage();
		String regKey = String.format(Locale.ENGLISH, "registerappdone_%s_%s", Settings.Companion.getUserId(), Helpers.stringWithBuild());
		boolean registered = settings.getBoolean(regKey, false);

		if(registered)
			return;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(MainActivity.isMainDestroyed())
					return;

				RegisterAppRequest request = RegisterAppRequest.request(null);

				int status = request.startBlocked();
				if(status == 1)
				{
					main.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Settings settings = Settings.Companion.storage();
							String regKey = String.format(Locale.ENGLISH, "registerappdone_%s_%s", Settings.Companion.getUserId(), Helpers.stringWithAppVersion(false));
							settings.set(regKey, true);
							settings.save();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Pulls a web-only collection's lists, smart lists and tags, in that order. Each changed list
	 * is recorded under "list" or "smartlist" and the collection under "collection". Tags are
	 * replaced: the collection's tags are emptied and then refilled from the reply. A failed
	 * request clears the busy notice and calls handleReqError, which throws for any status but 1,
	 * so the failure leaves this method as an exception. On success the collection's firstsync
	 * flag is cleared and the menu is reloaded.
	 */
	private boolean syncWebCollectionPull(String collectionId) throws Exception
	{
		if(collectionId == null || collectionId.length() == 0)
			return true;

		Notifications.defaultNot().notify("collection:busy", collectionId, 
			new HashMap<String, Object>() {{ put("busy", true); put("webOnly", true); }});

		// Busy-off payload for the error exits. The success path sends its own payload at the end,
		// which also carries webOnly.
		final HashMap<String, Object> finishedBusy = new HashMap<String, Object>() {{ put("busy", false); }};

		CollectionListsRequest listsRequest = CollectionListsRequest.requestFor(null, collectionId);
		int status = listsRequest.startBlocked();
		if(status != 1)
		{
			Notifications.defaultNot().notify("collection:busy", collectionId, finishedBusy);
			this.handleReqError(status, listsRequest);
			return true;
		}
		RCJSONObject resultData = listsRequest.responseJSONObject(true);
		if(resultData == null)
		{
			Notifications.defaultNot().notify("collection:busy", collectionId, finishedBusy);
			this.handleReqError(0, listsRequest);
			return true;
		}
		RCJSONArray lists = resultData.arrayForKey("lists");
		if(lists != null && lists.length() > 0)
		{
			for(int i = 0; i < lists.length(); i++)
			{
				RCJSONObject listData = lists.jsonObjectFor(i);
				String anchor = SyncedObject.buildId(listData);
				if(CollectionListObject.handleSyncData(listData, collectionId))
				{
					this.addSyncChange("list", anchor);
					this.addSyncChange("collection", collectionId);
				}
			}
		}

		CollectionSmartListsRequest slistsRequest = CollectionSmartListsRequest.requestFor(null, collectionId);
		status = slistsRequest.startBlocked();
		if(status != 1)
		{
			Notifications.defaultNot().notify("collection:busy", collectionId, finishedBusy);
			this.handleReqError(status, slistsRequest);
			return true;
		}
		resultData = slistsRequest.responseJSONObject(true);
		if(resultData == null)
		{
			Notifications.defaultNot().notify("collection:busy", collectionId, finishedBusy);
			this.handleReqError(0, slistsRequest);
			return true;
		}
		RCJSONArray slists = resultData.arrayForKey("smartlists");
		if(slists != null && slists.length() > 0)
		{
			for(int i = 0; i < slists.length(); i++)
			{
				RCJSONObject listData = slists.jsonObjectFor(i);
				String anchor = SyncedObject.buildId(listData);
				if(CollectionSmartListObject.handleSyncData(listData, collectionId))
				{
					this.addSyncChange("smartlist", anchor);
					this.addSyncChange("collection", collectionId);
				}				
			}
		}

		CollectionTagsRequest tagsRequest = CollectionTagsRequest.requestFor(null, collectionId);
		status = tagsRequest.startBlocked();
		if(status != 1)
		{
			Notifications.defaultNot().notify("collection:busy", collectionId, finishedBusy);
			this.handleReqError(status, tagsRequest);
			return false;
		}
		resultData = tagsRequest.responseJSONObject(true);
		if(resultData == null)
		{
			Notifications.defaultNot().notify("collection:busy", collectionId, finishedBusy);
			this.handleReqError(0, tagsRequest);
			return true;
		}
		// Emptying the tags before the loop means an empty tag array leaves the collection with no
		// tags, although no "tags" change is recorded in that case.
		ItemTagsObject.tagsEmptyColl(collectionId);
		RCJSONArray tags = resultData.arrayForKey("tags");
		if(tags != null && tags.length() > 0)
		{
			for(int i = 0; i < tags.length(); i++)
			{
				String tag = tags.stringAt(i);
				if(tag != null && tag.length() > 0)
					ItemTagsObject.tagAdd(tag, collectionId);
			}
			_tagsChanged.set(true);
			this.addSyncChange("tags", collectionId);
			this.addSyncChange("collection", collectionId);
		}

		// The firstsync flag is kept per collection; it is cleared only once all three requests
		// have succeeded.
		Settings.Companion.setUserBool("firstsync", false, collectionId, false);

		Notifications.defaultNot().notify("menu:reload", collectionId, 
			new HashMap<String, Object>() {{ put("clear", true); }});

		final HashMap<String, Object> finishedBusyWeb = new HashMap<String, Object>() {{ put("busy", false); put("webOnly", true); }};
		Notifications.defaultNot().notify("collection:busy", collectionId, finishedBusyWeb);

		return true;
	}

	/**
	 * Pulls every collection whose server tip is ahead of its stored tip, or only collectionId
	 * when it is non-empty and not "*". Web-only, archived and up-to-date collections are skipped,
	 * and up-to-date ones also get their firstsync flag cleared. The progress total is the sum of
	 * the tip gaps: tips of 120 over a stored 100 and of 30 with none stored give 20 + 30 = 50.
	 * The user's own collection is pulled first and the others after it; the first failed pull
	 * ends the progress and returns false.
	 */
	public boolean syncCollectionsPull(String collectionId) throws Exception 
	{
		boolean onlySelected = (collectionId != null && collectionId.length() != 0 && collectionId.equals("*") == false);

		Vector<String> collectionIds = onlySelected ? new Vector<String>() {{ add(collectionId); }} : 
			CollectionObject.getAllIdsByNameCached(true, false, false, -2);

		float totalJobs = 0.0f;
		Vector<RCJSONObject> updatedColls = new Vector<RCJSONObject>();
		for(String collId : collectionIds)
		{
			RCJSONObject collData = SQLDB.colls().jsonFromTable(collId);
			if(collData != null)
			{
				Boolean collWebOnly = collData.booleanForKey("web_only");
				if(collWebOnly != null && collWebOnly.booleanValue() == true)
					continue;
				String collStatus = collData.stringForKey("status");
				if(collStatus != null && collStatus.equals("archived"))
					continue;

				Integer tip = collData.numberForKey("tip");
				Integer lsTip = Settings.Companion.readSyncCollectionTip(collId);
				if(tip != null && lsTip != null)
				{
					if(tip.intValue() <= lsTip)
					{
						Settings.Companion.setUserBool("firstsync", false, collId, false);
						continue;
					}
				}

				updatedColls.add(collData);
				totalJobs += (tip == null ? 0 : tip) - (lsTip == null ? 0 : lsTip);
			}
		}

		// Nothing to pull; no progress was opened.
		if(updatedColls.size() == 0)
			return true;
		if(totalJobs > 0)
			this.jobProgressStart(totalJobs);

		String userId = Settings.Companion.getUserId();
		// Without a user id the own collection cannot be told apart from the others, so the
		// progress is ended and the pull fails.
		if(userId == null)
		{
			this.jobProgressEnd();
			return false;
		}

		// First pass: only the collection whose id equals the user id.
		for(RCJSONObject collData : updatedColls)
		{
			String collId = collData.stringForKey("id");
			if(!collId.equals(userId))
				continue;

			Integer tip = collData.numberForKey("tip");
			Integer lsTip = Settings.Companion.readSyncCollectionTip(collId);

			boolean ok = this.syncCollectionPull(collId, 
				lsTip == null ? 0 : lsTip, (tip == null ? 0 : tip));
			if(!ok)
			{
				if(totalJobs > 0)
					this.jobProgressEnd();

				return false;
			}
		}
		// Second pass: all other collections. Each one that succeeds gets its firstsync flag
		// cleared.
		for(RCJSONObject collData : updatedColls)
		{
			String collId = collData.stringForKey("id");
			if(collId.equals(userId))
				continue;

			Integer tip = collData.numberForKey("tip");
			Integer lsTip = Settings.Companion.readSyncCollectionTip(collId);

			boolean ok = this.syncCollectionPull(collId, 
				lsTip == null ? 0 : lsTip, (tip == null ? 0 : tip));
			if(!ok)
			{
				if(totalJobs > 0)
					this.jobProgressEnd();

				return false;
			}

			Settings.Companion.setUserBool("firstsync", false, collId, false);
		}

		if(totalJobs > 0)
			this.jobProgressEnd();

		// The user's own firstsync flag is cleared only after every pull has succeeded.
		Settings.Companion.setUserBool("firstsync", false, Settings.Companion.getUserId(), false);

		return true;
	}

	/**
	 * Resumes or pauses the collection downloader for the actions "start" and "wait". Returning
	 * false keeps syncTask from marking the task executed, so syncTasks does not close it.
	 */
	public boolean handleCollDownload(SyncTask task)
	{
		if(task.action.equals("start"))
		{
			CollectionDownloader.defaultDownloader().resume();
		}
		else if(task.action.equals("wait"))
		{
			CollectionDownloader.defaultDownloader().pause();
		}

		return false;
	}

	/**
	 * Runs the post-processing of up to 50 non-deleted items in the collection task.parent,
	 * picking items whose tag column has bit 18 set (1 << 18 = 262144), newest created first. A
	 * false result means the task is not done: it stays queued and the next batch takes the next
	 * items. A full page of 50 or an interrupt returns false; a shorter page returns true.
	 */
	public boolean handlePostprocess(SyncTask task)
	{
		String collectionId = task.parent;
		String where = String.format(Locale.ENGLISH, "(tag & %d) > 0", 1 << 18);
		Vector<Object> cond = new Vector<Object>() {{ 
			add(new Vector<Object>() {{
				add("collection_id");
				add("=");
				add(collectionId);
			}});
			add("AND");
			add(new Vector<Object>() {{
				add("deleted");
				add("=");
				add(0);
			}});
			add("AND");
			add(new Vector<Object>() {{
				add(where);
			}});
		}};
		String created = SQLDB.items().map("created");
		Vector<Object> order = new Vector<Object>() {{
			add(String.format(Locale.ENGLISH, "%s DESC", created));
		}};

		final int limit = 50;

		Vector<Object> newDocs = SQLDB.items().request(cond, limit, null, order);
		// No matching items means the work is finished.
		if(newDocs == null || newDocs.size() == 0)
			return true;
		Object firstObject = newDocs.get(0);
		// The request is expected to yield item ids as Strings; any other element type ends the
		// task as done.
		if(!(firstObject instanceof String))
			return true;
		int processed = 0;
		for(Object pdfIdNew : newDocs)
		{
			String pdfId = (String) pdfIdNew;
			PdfDocManager.PdfDocPtr itemPtr = PdfDocManager.defaultManager().itemWithId(pdfId, -1);
			if(itemPtr == null || itemPtr.doc == null)
				continue;
			processed++;
			itemPtr.doc.handlePostprocess();
			if(processed >= limit)
				break;
			if(_interruptSyncJob)
				return false;
		}

		if(processed >= limit)
			return false; //do another call

		return true;
	}

	/**
	 * Returns -1 to stop the batch and 0 to postpone; any other value, as syncTask reads it, means
	 * done. Until the user has answered the full-text dialog once, it shows the dialog on the UI
	 * thread and returns -1; _fulltextAsking allows only one dialog at a time. Either answer
	 * stores "fulltext_asked", switches full-text downloads on or off for collections, and
	 * restarts the worker. After that, the task data goes to FullTextDownloader and its result is
	 * returned.
	 */
	public int syncItemFullText(SyncTask task) throws Exception
	{
		boolean fullTextConsent = Settings.Companion.getUserBool("fulltext_asked", false, null, false);
		if(fullTextConsent == false)
		{
			final MainActivity main = MainActivity.main();
			if(MainActivity.isMainDestroyed() || _fulltextAsking)
				return -1;
			_fulltextAsking = true;

			main.runOnUiThread(new Runnable() 
			{
				@Override
				public void run()
				{
					String menuMsg = main.getString(R.string.fulltext_info_message);
					String menuTitle = main.getString(R.string.fulltext_info_title);

					// Screen rotation is locked while the dialog shows. The dismiss listener
					// unlocks it and clears _fulltextAsking, so a later pass may ask again if no
					// answer was stored.
					Helpers.setScreenRotationLock(1, 1);
					AlertDialog.Builder builder = new AlertDialog.Builder(main);
					builder.setTitle(menuTitle);
					builder.setMessage(Helpers.fromHtml(menuMsg));
					builder.setPositiveButton(R.string.fulltext_yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();

							Settings.Companion.setUserBool("fulltext_asked", true, null, false);
							FullTextDownloader.defaultDownloader().enableFullText();
							FullTextDownloader.defaultDownloader().setActiveForColls(true);
							RCSyncManager.defaultManager().startSyncWorker(0.05f);
						}
					});
					builder.setNegativeButton(R.string.fulltext_no, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();

							Settings.Companion.setUserBool("fulltext_asked", true, null, false);
							FullTextDownloader.defaultDownloader().disableFullText();
							FullTextDownloader.defaultDownloader().setActiveForColls(false);
							RCSyncManager.defaultManager().startSyncWorker(0.05f);
						}
					});
					builder.setCancelable(false);
					AlertDialog modal = builder.show();
					modal.setOnDismissListener(new DialogInterface.OnDismissListener() 
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							Helpers.setScreenRotationLock(0, 0);
							_fulltextAsking = false;
						}
					});
				}
			});

			return -1;
		}

		RCJSONObject jsonData = task.jsonData();
		String collectionId = task.collectionId;
		// Missing data returns 1, which counts as done, so the task is closed instead of being
		// retried forever.
		if(jsonData == null || collectionId.length() == 0)
			return 1;

		// Marks that full-text work ran, so finalizeSyncChanges removes the type-1 menu
		// notification.
		_fulltextTriggered = true;
		return FullTextDownloader.defaultDownloader().download(jsonData, collectionId);
	}

	/**
	 * Pulls one item by its local id, which is split into a collection id and a remote id. A
	 * failed request, or a reply without a result item, is passed to handleReqError, which throws
	 * for any status but 1. A changed item marks its collection changed and posts "item:updated";
	 * changed tags mark "tags" for the collection.
	 */
	public boolean syncItemPull(String itemId) throws Exception
	{
		String collId = SyncedObject.collId(itemId);
		String objId = SyncedObject.remoteId(itemId);
		if(collId == null || collId.length() == 0 || objId == null || objId.length() == 0)
			return false;

		CollectionItemRequest request = CollectionItemRequest.requestForId(null, collId, objId);

		int status = request.startBlocked();
		// "item:updated" is posted even on failure, so views waiting on the item stop waiting.
		if(status != 1 || request.responseObject() == null)
		{
			//error
			Notifications.defaultNot().notify("item:updated", 
				objId, new HashMap<String, Object>());
			this.handleReqError(status, request);
			return false;
		}

		if(request.resultItem == null)
		{
			Notifications.defaultNot().notify("item:updated", objId, 
				new HashMap<String, Object>());
			this.handleReqError(0, request);
			return true;
		}
		RCJSONObject itemData = request.resultItem;
		_tagsChanged.set(false);

		if(PdfDocObject.handleSyncData(itemData, _tagsChanged, true) != 0)
		{
			//call change operation
			this.addSyncChange("collection", collId);
			Notifications.defaultNot().notify("item:updated", objId, 
				new HashMap<String, Object>());
		}
		if(_tagsChanged.get())
		{
			this.addSyncChange("tags", collId);
			_tagsChanged.set(false);
		}
		return true;
	}

	/**
	 * Returns true without pulling for a missing, web-only or archived collection, or when the
	 * server tip is missing or not ahead of the stored one (equal or lower), so the caller moves
	 * on to the next collection. Otherwise the objects are paged in by syncObjectsFor.
	 */
	public boolean syncCollectionPull(String collectionId, Integer startTip, Integer endTip) throws Exception 
	{
		if(collectionId == null || collectionId.length() == 0)
			return true;

		RCJSONObject collData = SQLDB.colls().jsonFromTable(collectionId);

		if(collData == null)
			return true;

		//check settings
		Boolean collWebOnly = collData.booleanForKey("web_only");

		if(collWebOnly != null && collWebOnly.booleanValue() == true)
			return true;

		String collStatus = collData.stringForKey("status");
		if(collStatus != null && collStatus.equals("archived"))
			return true;

		Integer tip = collData.numberForKey("tip");
		Integer lsTip = Settings.Companion.readSyncCollectionTip(collectionId);
		if(tip != null && lsTip != null)
		{
			if(tip.intValue() == lsTip)
				return true;
			if(tip < lsTip)
				return true;
		}

		if(tip == null)
			return true;

		if(collWebOnly != null && collWebOnly.booleanValue() == true)
		{
			return this.syncWebCollectionPull(collectionId);
		}
		else 
		{
			return this.syncObjectsFor(collectionId, startTip, endTip);
		}
	}

	/**
	 * Resets the stored sync tip of every cached collection through Settings. updateSubscription
	 * calls it when the licence turns on.
	 */
	public void resetCollectionTips()
	{
		Vector<String> collIds = CollectionObject.getAllIdsCached(true, false, false, -2);
		for(String collId : collIds)
		{
			Settings.Companion.resetSyncCollectionTip(collId);
		}
	}

	/**
	 * Pages in the objects of one collection, starting after the stored tip. Each request asks for
	 * up to limit objects after the current stored tip, passing the scroll id from the previous
	 * reply. Items, lists and smart lists are applied by their own handlers. After each object the
	 * stored tip moves up to its seq, so a stopped run resumes after the last applied object. A
	 * page shorter than limit ends the loop.
	 */
	public boolean syncObjectsFor(String collId, Integer startTip, Integer endTip) throws Exception
	{
		try
		{
			updateBusy(true, collId);

			// A value of -1 means the total is not known yet; only the first reply that carries a
			// total opens the progress.
			Float totalUpdates = -1.0f;
			Float totalDone = 0.0f;
			Integer lastStartTip = startTip;

			String scrollId = null;
			// A collection with a stored tip of 0 has never synced and uses the first-sync page
			// size.
			int limit = RenviraConfig.RENVIRA_SYNC_ITEMS;

			Integer lsTip = Settings.Companion.readSyncCollectionTip(collId);
			if(lsTip == 0)
			{
				limit = RenviraConfig.RENVIRA_SYNC_ITEMS_FIRST;
			}

			boolean moreData = true;

			while(moreData)
			{
				if(finishRequested())
					return false;
				// Sends an empty syncProgress payload, which ends the collection's busy display
				// before leaving.
				if(_interruptSyncJob)
				{
					Notifications.defaultNot().notify("syncProgress", collId, new HashMap<String, Object>()); //finished busy
					return false;
				}
				// Lets work that the UI marked busy finish before the next page is fetched.
				waitForBusy();		

				// The tip is read again on each page because the loop below saves it after each
				// applied object.
				lsTip = Settings.Companion.readSyncCollectionTip(collId);
				CollectionFetchRequest request = CollectionFetchRequest.requestForId(null, collId, limit, lsTip, scrollId);

				int status = request.startBlocked();

				// handleReqError throws for any status but 1, so a failed page leaves as an
				// exception once the busy mark is cleared.
				if(status != 1 || request.responseObject() == null)
				{
					//error
					updateBusy(false, collId);
					this.handleReqError(status, request);
					return false;
				}
				if(finishRequested())
				{
					Notifications.defaultNot().notify("syncProgress", collId, new HashMap<String, Object>()); //finished busy
					return false;
				}

				RCJSONObject responseData = request.responseJSONObject(false);
				if(responseData == null)
				{
					updateBusy(false, collId);
					this.handleReqError(0, request);
					return true;
				}

				scrollId = responseData.stringForKey("scroll_id");
				Integer totalObjsNum = responseData.numberForKey("total");
				if(totalObjsNum != null && totalUpdates == -1.0f)
				{
					totalUpdates = (float) totalObjsNum.intValue();
					HashMap<String, Object> progress = new HashMap<String, Object>();
					progress.put("from", totalDone.floatValue());
					progress.put("to", totalUpdates.floatValue());
					Notifications.defaultNot().notify("syncProgress", collId, progress);
				}

				RCJSONObject collData = responseData.jsonObjectFor("collection");
				RCJSONArray objects = responseData.arrayForKey("result");
				// A reply without collection data or a result array ends the pull as a success.
				if(collData == null || objects == null)
				{
					Notifications.defaultNot().notify("syncProgress", collId, new HashMap<String, Object>()); //finished busy
					return true;
				}

				for(int i = 0; i < objects.length(); i++)
				{
					RCJSONObject data = objects.jsonObjectFor(i);
					String type = data.stringForKey("type");
					String objId = SyncedObject.buildId(data);
					// Objects without an id are skipped and do not move the tip.
					if(objId.length() == 0)
						continue;
					Integer objTip = data.numberForKey("seq");
					if(type.equals("item"))
					{
						_tagsChanged.set(false);
						if(PdfDocObject.handleSyncData(data, _tagsChanged, true) != 0)
						{
							//call change operation
							this.addSyncChange("collection", collId);
						}
						
						if(_tagsChanged.get())
						{
							this.addSyncChange("tags", collId);
						}
					}
					else if(type.equals("list"))
					{
						String anchor = SyncedObject.buildId(data);

						if(CollectionListObject.handleSyncData(data, collId))
						{
							this.addSyncChange("list", anchor);
							this.addSyncChange("collection", collId);
						}
					}
					else if(type.equals("smartlist"))
					{
						String anchor = SyncedObject.buildId(data);

						if(CollectionSmartListObject.handleSyncData(data, collId))
						{
							this.addSyncChange("smartlist", anchor);
							this.addSyncChange("collection", collId);
						}
					}

					if(finishRequested())
						return false;

					totalDone++;

					// The tip only moves up: with 100 stored, an object with seq 104 saves 104,
					// and a later object with seq 102 saves nothing.
					if(objTip > lsTip)
					{
						Settings.Companion.saveSyncCollectionTip(objTip, collId);
						lsTip = objTip;
					}

					// Every fifth object reports progress and adds the tip gap since the last
					// report to the job progress: a report at seq 100 followed by one at seq 137
					// adds 37.
					if(totalDone.intValue() % 5 == 0)
					{
						HashMap<String, Object> progress = new HashMap<String, Object>();
						progress.put("from", totalDone.floatValue());
						progress.put("to", totalUpdates.floatValue());
						Notifications.defaultNot().notify("syncProgress", collId, progress);
						this.jobProgressAdd(objTip - lastStartTip);
						lastStartTip = objTip;
					}
				}
				// A short page is the last page; a full page may have more after it.
				if(objects.length() < limit)
					moreData = false;
			}
			// Change notices are flushed once per completed pull.
			this.finalizeSyncChanges();
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Clears both the pass-wide "*" busy mark set by the worker and this collection's
			// mark, on success, early return or exception.
			updateBusy(false, "*");
			updateBusy(false, collId);
		}

		return true;
	}

	/**
	 * Applies one bulk result for an item. A saved result is merged into the local item, except a
	 * plain "view" that was saved without a merge. When the server merged the item under another
	 * id, queued tasks move to the new id and the old local item is wiped and its view closed. An
	 * unsaved result finishes file actions through ItemFileObject, whose result is returned; an
	 * unsaved "destroy" resets the item's sync seq to 0 and clears its downloaded data. All other
	 * cases return true.
	 */
	protected boolean finalizeSyncItem(String id, SyncTask syncTask, RCJSONObject objectData)
	{
		String action = syncTask.action;
		if(action == null)
			return true;
		RCJSONObject object = objectData.jsonObjectFor("object");
		boolean saved = objectData.getObjectBoolean("saved");
		boolean merged = objectData.has("merged") ? objectData.booleanForKey("merged") : false;
		String collId = object.stringForKey("collection_id");

		if(saved)
		{
			if(!merged && action.equals("view"))
				return true;

			String itemId = SyncedObject.buildId(object);
			_tagsChanged.set(false);
			PdfDocObject.handleSyncData(object, _tagsChanged, true);
			if(_tagsChanged.get())
				this.addSyncChange("tags", collId);

			// id is the local id of the task; a different id in the server object means the item
			// now lives under that id.
			if(merged && !id.equals(itemId))
			{
				_syncTasks.reparentItemTasks(id, itemId);
				if(PdfDocObject.wipeItem(id, _tagsChanged))
				{
					MainActivity.views().destroyPdfView(id, ViewTypeImpl.ViewType_None);
					if(collId != null && collId.length() > 0)
					Notifications.defaultNot().notify("collection:items", collId, null);
				}
			}
		}
		else 
		{
			if(action.equals("view"))
				return true;
			if(action.equals("add_file") || action.equals("remove_file"))
			{
				ItemFileObject file = ItemFileObject.fileForId(syncTask.parent, 0);
				if(file != null)
					return file.finalizeSync(objectData, syncTask);
			}
			else if(action.equals("destroy"))
			{
				PdfDocManager.PdfDocPtr itemPtr = PdfDocManager.defaultManager().itemWithId(id, -1);
				if(itemPtr == null || itemPtr.doc == null)
					return true;
				itemPtr.doc.syncSeq = 0;
				itemPtr.doc.save();
				itemPtr.doc.clearDownloadedData(true, true, _tagsChanged);
			}
		}

		return true;
	}

	/**
	 * Applies a saved list result through CollectionListObject and records the list under "list"
	 * when it changed. Results that were not saved, or have no action, count as done.
	 */
	protected boolean finalizeSyncList(String id, RCJSONObject objectData, RCJSONObject resultData)
	{
		String action = objectData.stringForKey("action");
		if(action == null)
			return true;

		boolean saved = resultData.getObjectBoolean("saved");
		if(!saved)
			return true;

		RCJSONObject object = resultData.jsonObjectFor("object");
		String collectionId = object.stringForKey("collection_id");
		String listId = SyncedObject.buildId(object);

		if(CollectionListObject.handleSyncData(object, collectionId))
		{
			this.addSyncChange("list", listId);
		}
		return true;
	}

	/**
	 * Same as finalizeSyncList, for smart lists recorded under "smartlist".
	 */
	public boolean finalizeSyncSmartList(String id, RCJSONObject objectData, RCJSONObject resultData)
	{
		String action = objectData.stringForKey("action");
		if(action == null)
			return true;

		boolean saved = resultData.getObjectBoolean("saved");
		if(!saved)
			return true;

		RCJSONObject object = resultData.jsonObjectFor("object");
		String collectionId = object.stringForKey("collection_id");
		String listId = SyncedObject.buildId(object);

		if(CollectionSmartListObject.handleSyncData(object, collectionId))
		{
			this.addSyncChange("smartlist", listId);
		}
		return true;
	}

	/**
	 * Pairs the i-th reply entry with the i-th request entry and the i-th task, so the server must
	 * answer in request order. A "collection_reset" error starts a library reset on the UI thread
	 * and returns false, so syncBulkRequest leaves the request uncleared and the batch stops. An
	 * empty result is reported to debug users and counts as success. Entries with an "error" go to
	 * handleSyncErrorForRequest; the others are finalized by type, and the handler's result
	 * becomes the task's executed flag.
	 */
	protected boolean finalizeSync(final CollectionBulkRequest request)
	{
		if(request.resultError != null && request.resultError.equals("collection_reset"))
		{
			final MainActivity main = MainActivity.main();
			main.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					_resetMode = true;
					main.doLibraryReset(new Vector<String>() {{ add(request.collId); }});
				}

			});
			return false;
		}

		Vector<SyncTask> tasks = request.reqTasks();
		RCJSONArray data = request.reqData();
		RCJSONArray results = request.resultArray;

		if(results == null || results.length() == 0)
		{
			RCJSONObject jsonData = new RCJSONObject();
			String reqUri = request.getReqUri();
			if(reqUri != null)
			{
			   jsonData.setObjectForKey(reqUri, "reqUri");
			}
			if(request.reqData() != null)
			{
			   jsonData.setObjectForKey(request.reqData(), "reqData");
			}
			if(request.resultData() != null)
			{
			   jsonData.setObjectForKey(request.resultData(), "resultData");
			}

			RCSyncManager.defaultManager().notifyError("finalizeSync", jsonData, true, true);
			return true;
		}

		for(int i = 0; i < results.length(); i++)
		{
			RCJSONObject objectData = data.jsonObjectFor(i);
			RCJSONObject resultData = results.jsonObjectFor(i);
			SyncTask syncTask = tasks.get(i);
			String id;
			boolean executed = false;

			String computeError = resultData.stringForKey("error");

			if(computeError != null && computeError.length() > 0)
			{
				this.handleSyncErrorForRequest(request, syncTask, computeError);
				continue;
			}

			String type = objectData.stringForKey("type");
			id = SyncedObject.buildId(resultData);

			if(type.equals("item"))
			{
				// If the server returned no id for the item, the task's parent id is used instead.
				if(id == null || id.length() == 0)
					id = syncTask.parent;
				executed = this.finalizeSyncItem(id, syncTask, resultData);
			}
			else if(type.equals("list"))
			{
				executed = this.finalizeSyncList(id, objectData, resultData);
			}
			else if(type.equals("smartlist"))
			{
				executed = this.finalizeSyncSmartList(id, objectData, resultData);				
			}

			syncTask.executed = executed;
		}

		this.finalizeSyncChanges();
		return true;
	}

	/**
	 * Submits at most one worker. In reset mode it first asks the activity for a reset and then
	 * returns through toStopSync; it also returns during a migration or while a worker is queued
	 * or running. The worker sleeps for delay seconds and then loops: it queues start tasks and
	 * resets pending uploads when asked, fetches up to 50 tasks, runs them through syncTasks and
	 * pauses 2 s. It ends when toStopSync holds or when no task arrives within about 5 s. The
	 * finally block always ends the pass and frees the worker slot.
	 */
	public void startSyncWorker(final float delay)
	{
		if(_resetMode)
			MainActivity.main().doLibraryReset(null);
		if(MigrationManager.migrateV30() || MigrationManager.upgradeV31())
			return;
		if(toStopSync())
			return;
		if(_syncWorkerBlocked)
			return;

		// Set before submitting, so a second call made before the worker starts is refused.
		_syncWorkerBlocked = true;
		_fulltextTriggered = false;

		_syncQueue.execute(() -> {
			float startDelay = delay;
			// _alreadyBlocking shortens the start delay to 10 ms and the pauses further down.
			if(_alreadyBlocking)
				startDelay = 0.01f;

			try
			{
				if(_doPreload)
				{
					//initialize
					ReferenceTypeParser.Companion.preload();
					_doPreload = false;
				}

				// The delay is in seconds: 0.05f sleeps 50 ms and 3.0f sleeps 3000 ms.
				Thread.sleep((long) (startDelay * 1000.0f));
				boolean repeat = true;
				do
				{
					if(repeat == false)
						break;

					// Marks the whole pass busy; syncEnd and syncObjectsFor clear the mark.
					updateBusy(true, "*");

					if(_doQueueStartTasks)
					{
						_syncTasks.queueStartTask();
						_doQueueStartTasks = false;
					}

					if(_resetPendingOnSync)
					{
						fixPendingUploads();
						_resetPendingOnSync = false;
					}
					// Called once per pass, before any task of the pass runs.
					PdfDocManager.defaultManager().initReset();

					if(toStopSync())
					{
						syncEnd();
						return;
					}

					// Pending uploads get a status check queued 2 s out, ahead of the fetch.
					if(_syncTasks.hasPendingUploads())
						_syncTasks.queuePending(2.0f);
					Vector<SyncTask> tasks = _syncTasks.fetchTask(50); 
					if(toStopSync())
						return;

					if(tasks == null || tasks.size() == 0)
					{
						// Up to 10 waits of 500 ms, about 5 s in all, for new tasks. Start tasks
						// requested in the meantime are queued here too.
						int retries = 10;

						while(retries-- > 0)
						{
							//wait if no tasks for a short time (to avoid repeating in case of change of status).
							if(_alreadyBlocking == false)
								Thread.sleep(500);
							if(finishRequested())
								return;
							if(!_syncTasks.isEmpty(false))
								break;

							if(_doQueueStartTasks)
							{
								_syncTasks.queueStartTask();
								_doQueueStartTasks = false;
							}
						}

						// Setting repeat to false makes the next pass break out of the loop.
						if(_syncTasks.isEmpty(false))
							repeat = false;
						if(toStopSync())
							repeat = false;
					}

					if(this.finishRequested())
						return;

					if(tasks != null && tasks.size() > 0)
					{
						boolean syncResult = this.syncTasks(tasks);
						// Sync switched off during the batch ends the worker without the pause.
						if(!_syncEnabled)
							return;

						waitForBusy();
						if(toStopSync())
							return;

						// A failed batch ends the worker unless uploads are pending; in that case
						// a check is queued and the loop goes on.
						if(syncResult == false)
						{
							if(!_syncTasks.hasPendingUploads())
								return;
							else 
								_syncTasks.queuePending(2.0f);
						}

						if(_alreadyBlocking)
							Thread.sleep(300);
						else 
						Thread.sleep(2000); //switch to the next batch or just wait
					}
					else 
					{
						if(repeat)
						{
							if(_alreadyBlocking)
								Thread.sleep(300);
							else
								Thread.sleep(2000); //switch to the next batch or just wait
						}
					}
				}
				while(!toStopSync());
			}
			catch (Exception e)
			{
				String message = e.getMessage();
				if(message == null)
					message = "";
				boolean known = false;
				boolean trackError = true;

				// handleReqError throws this message for HTTP 503; sync pauses for 10 s.
				if(message.equals("maintance"))
				{
					this.putintoMaintance(10.0f);
					known = true;
					trackError = false;
				}
				else if(message.equals("internet"))
				{
					//notify connection error
					if(!_doSilentCollection)
					{
						Helpers.showAlert(R.string.network_general_message, R.string.network_general_title);
					}
					known = true;
					trackError = false;
				}
				else if(message.equals("sync"))
				{
					//sync/server error, still reported below
					if(!_doSilentCollection)
					{
						Helpers.showAlert(R.string.sync_generalerror_message, R.string.sync_generalerror_title);
					}
					trackError = false;
				}

				// Unknown messages, which include "sync" and any escaped SyncException text, are
				// reported through notifyError to debug and developer users only.
				if(!known)
				{
					//notify other error
					if(Settings.Companion.isCurrentUserDebug() || Settings.Companion.isCurrentUserDeveloper())
						notifyError("syncWorker", e, true, true);
				}
				else 
				{
					if(trackError)
					{
						if(Settings.Companion.isCurrentUserDebug() || Settings.Companion.isCurrentUserDeveloper())
							MainActivity.sentryError(e);
					}
				}
			}
			finally 
			{
				// syncEnd flushes the change notices, clears the busy mark and frees the slot; the
				// slot flag is cleared again after it.
				syncEnd();
				_syncWorkerBlocked = false;
			}
		});
	}

	/**
	 * Sends one bulk request if it has data. On success the results are finalized and the request
	 * is cleared. A failed status goes to handleReqError, whose SyncException is caught here and
	 * handled for the whole request, with no single task. Returning false stops the batch;
	 * maintenance and network exceptions pass through to the worker.
	 */
	public boolean syncBulkRequest(CollectionBulkRequest request) throws Exception
	{
		try
		{
			if(request == null)
				return true;
			if(!request.hasData()) 
				return true;

			int status = request.startBlocked();
			if(status == 1)
			{
				if(!finalizeSync(request))
					return false;
				request.clear();
				return true;
			}
			else 
			{
				this.handleReqError(status, request);
				return false;
			}
		}
		catch (SyncException e)
		{
			// Returns false only for a collection reset; other errors let the batch continue.
			return this.handleSyncErrorForException(e, null);
		}
	}

	/**
	 * The single stop test used by every loop: a read-only activity, maintenance mode, reset mode
	 * or disabled sync.
	 */
	private boolean toStopSync()
	{
		if(MainActivity.readOnly())
			return true;

		if(_maintanceMode || _resetMode || !_syncEnabled)
			return true;
		return false;
	}

	/**
	 * Runs a fetched batch in queue order. Consecutive "bulk" tasks of one collection share one
	 * request, which is sent as soon as a different task arrives. For the tasks [bulk A, bulk A,
	 * bulk B, upload], the two A tasks join one request; bulk B sends it and opens a request for
	 * B; the upload sends the B request and then runs at once. Executed tasks are closed at the
	 * end, and the result tells the worker whether the batch succeeded.
	 */
	public boolean syncTasks(Vector<SyncTask> tasks) throws Exception
	{
		CollectionBulkRequest bulkReq = null;
		String bulkCollId = null;
		boolean lastState = true;

		int counter, total = tasks.size();

		for(counter = 0; counter < total; counter++)
		{
			if(toStopSync())
				return false;
			// The open request is not sent, and only the tasks already executed are closed below.
			// The flag is cleared so the next batch runs normally.
			if(_interruptSyncJob)
			{
				_interruptSyncJob = false;
				bulkReq = null;
				break;
			}

			try
			{
				// Waits 100 ms before each task.
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
			}
			
			if(toStopSync())
				return false;

			SyncTask item = tasks.get(counter);
			boolean startNew = false;

			// A non-bulk task, or a bulk task of another collection, closes the open request; it
			// is sent before this task, so server order follows queue order.
			if(bulkReq != null && (!item.name.equals("bulk") || (bulkCollId != null && !item.collectionId.equals(bulkCollId))))
				startNew = true;

			if(startNew)
			{
				lastState = this.syncBulkRequest(bulkReq);
				bulkReq = null;
				bulkCollId = null;
				startNew = false;
				if(lastState == false)
					break;
			}

			if(item.name.equals("bulk"))
			{
				// A collection that cannot be changed aborts the whole batch, and none of the
				// batch's tasks are closed.
				if(CollectionObject.canChange(item.collectionId) == false)
					return false;
				if(bulkReq == null)
				{
					bulkReq = CollectionBulkRequest.request(null, item.collectionId);
					bulkCollId = item.collectionId;
				}

				boolean added = bulkReq.addTask(item, true);
				// A terminated task counts as executed without waiting for the server reply.
				if(item.terminated)
					item.executed = true;
				else
					if(added == false)
					{
						// If addTask refuses the task, the batch stops. The open request is still
						// sent below, and this task and later ones stay queued for the next fetch.
						break;
					}
			}
			else 
			{
				//run immediately
				if(toStopSync())
					return false;
				boolean syncStatus = this.syncTask(item);
				// An interrupt raised during the task ends the batch at once and clears the flag.
				if(_interruptSyncJob)
				{
					_interruptSyncJob = false;
					return true;
				}

				if(syncStatus == false)
				{
					lastState = false;
					break;
				}
			}
		}

		if(toStopSync())
			return false;

		// Sends the last open request, unless an earlier step failed.
		if(lastState && bulkReq != null)
		{
			if(bulkReq.hasData())
				lastState = this.syncBulkRequest(bulkReq);
		}

		//check tasks for execution and close them in the task manager

		for(int i = 0; i < counter; i++)
		{
			SyncTask item = tasks.get(i);

			// Only tasks before the index where the loop stopped are checked, and only executed
			// ones are closed; the rest are fetched again later.
			if(item.executed)
				_syncTasks.closeTask(item.objectId);
		}

		return lastState;
	}

	/**
	 * Runs one non-bulk task by name and returns whether the batch should continue. The task is
	 * marked executed when its handler reports done: a failed "collection_pull" sets both flags to
	 * false. A SyncException is handled against this task, which may close it, and the status so
	 * far is returned, usually true, so the batch goes on. Names not listed here keep both flags
	 * true and so are closed.
	 */
	public boolean syncTask(SyncTask task) throws Exception
	{
		boolean status = true;
		boolean execute = true;

		try
		{
			RCJSONObject jsonData = task.jsonData();
			String name = task.name;
			String collectionId = jsonData.getString("collid");

			if(name.equals("fulltext"))
			{
				int aStatus = this.syncItemFullText(task);
				// -1 stops the batch, and the task stays open for a later pass.
				if(aStatus == -1)
				{
					execute = false;
					status = false;
				}
				else if(aStatus == 0)
				{
					//postpone
					execute = false;
				}
			}
			else if(name.equals("colldown"))
			{
				execute = this.handleCollDownload(task);
			}
			else if(name.equals("postprocess"))
			{
				execute = this.handlePostprocess(task);
			}
			else if(name.equals("subscription"))
			{
				// The task is done once the details were fetched, but the batch continues only
				// with an active licence.
				execute = this.updateSubscription();
				status = Settings.Companion.syncLicenseEnabled();
			}
			else if(name.equals("collection_pull"))
			{
				status = this.syncCollectionsPull(collectionId);
				execute = status;
			}
			else if(name.equals("webcollection_pull"))
			{
				status = this.syncWebCollectionPull(collectionId);
				execute = status;
			}
			else if(name.equals("item"))
			{
				// An "item" task with any action other than "pull" counts as executed without
				// doing anything.
				if(task.action.equals("pull"))
				{
					execute = this.syncItemPull(task.parent);
				}
			}
			else if(name.equals("collections"))
			{
				status = this.syncCollections();
				execute = status;
			}
			else if(name.equals("upload"))
			{
				execute = this.syncUploadObjectFile(task);
			}
			else if(name.equals("pending"))
			{
				execute = this.checkPendingUploads();
			}
		}
		catch (SyncException se)
		{
			this.handleSyncErrorForException(se, task);
			return status;
		}

		if(execute)
			task.executed = true;

		// During an interrupt the batch is told to continue, and syncTasks then handles the flag.
		if(_interruptSyncJob)
			return true;

		return status;
	}

	/**
	 * Starts a binary upload of the file named in uploadDesc. It refuses, returning false, when
	 * sync is off, the file is unknown, its "uploaded" value is 1 or below -2, or its local path
	 * is set but the file is missing. The upload block is set before starting, so startSync stays
	 * refused until the listener clears it.
	 */
	protected boolean startFileUpload(RCJSONObject uploadDesc)
	{
		if(uploadDesc == null || !_syncEnabled)
			return false;
		
		String fileId = uploadDesc.stringForKey("file_id");
		String uploadId = uploadDesc.stringForKey("upload_id");
		String url = uploadDesc.stringForKey("url");

		SyncPushUpload uploadRequest;

		ItemFileObject uploadFile = ItemFileObject.fileForId(fileId, 0);
		if(uploadFile == null)
			return false;
		
		int uploaded = uploadFile.getObjectValueInt("uploaded");

		if(uploaded == 1 || uploaded < -2)
			return false;

		String attchFilePath = uploadFile.getFilePathFromData();

		if(attchFilePath != null && !Helpers.fileExists(attchFilePath))
			return false;

		_syncUploadBlocked = true;

		uploadRequest = new SyncPushUpload(url, _uploadListener, attchFilePath, uploadId);
		uploadRequest.requestedItemId = uploadFile.itemId;
		uploadRequest.requestedCollId = uploadFile.collectionId;
		uploadRequest.binaryUpload = true;
		uploadRequest.startUpload();

		return true;
	}

	/**
	 * Moves an upload task through its states. "toupload" starts the upload and saves the task as
	 * "uploading"; the listener later saves "uploaded" or returns it to "toupload". The "toupload"
	 * and "uploading" states return false, so the task stays open until the "uploaded" pass marks
	 * it executed. Only one upload runs at a time: another "toupload" task waits while
	 * _currentUploadTaskId is set.
	 */
	protected boolean syncUploadObjectFile(SyncTask task)
	{
		String action = task.action;

		if(action.equals("toupload"))
		{
			if(_currentUploadTaskId != null)
				return false;

			String objectId = task.parent;
			String collectionId = task.collectionId;
			RCJSONObject objectData = task.jsonData();

			if(objectId != null && collectionId != null && objectData != null)
			{
				//start upload
				String uploadUrl = objectData.stringForKey("upload_url");
				String uploadId = objectData.stringForKey("upload_id");
				RCJSONObject uploadData = new RCJSONObject();
				uploadData.setObjectForKey(uploadUrl, "url");
				uploadData.setObjectForKey(uploadId, "upload_id");
				uploadData.setObjectForKey(objectId, "file_id");
				uploadData.setObjectForKey(collectionId, "coll_id");
				task.action = "uploading";
				task.save();
				if(this.startFileUpload(uploadData))
				{
					_currentUploadTaskId = task.objectId;
				}
				else 
				{
					//other error
					_syncTasks.closeTask(task.objectId);
				}
			}
			else 
				return true;//data structure error
		}
		else if(action.equals("uploaded"))
		{
			// The task is marked executed here as well as through the returned true. The file is
			// marked pending with the task data, and a pending-upload check is queued 0.5 s out.
			task.executed = true;

			ItemFileObject file = ItemFileObject.fileForId(task.parent, 0);
			if(file != null)
			{
				SyncTask.filePending(file, task.jsonData());
			}

			_syncTasks.queuePending(0.5f);
			this.startSyncWorker(0.05f);

			return true;
		}
		return false;
	}

	/**
	 * Compares the stored last reset of each collection that is not web-only with the server's
	 * last_reset_at. With 5 stored and 7 on the server, the collection is added to reset and the
	 * stored value is kept. With 7 stored, or no server value, there is no reset, and a server
	 * value that is present is saved. A negative stored value never causes a reset and is
	 * overwritten. Any reset sets _resetMode, which stops sync.
	 */
	protected boolean shouldDoLibraryReset(Vector<RCJSONObject> collsData, Vector<String> reset)
	{
		for(int i = 0; i < collsData.size(); i++)
		{
			RCJSONObject collData = collsData.elementAt(i);
			String collId = collData.stringForKey("id");

			Boolean webOnly = collData.booleanForKey("web_only");
			if(webOnly != null && webOnly.booleanValue())
				continue;

			Integer fromVers = Settings.Companion.readSyncCollectionLastReset(collId);
			Integer toVers = collData.numberForKey("last_reset_at");
			boolean isResetNeeded = false;
			if(fromVers != null && toVers != null)
			{
				if(fromVers >= 0 && toVers > fromVers.longValue())
				{
					//do reset
					reset.add(collId);
					isResetNeeded = true;
				}
			}

			if(isResetNeeded == false && toVers != null)
			{
				Settings.Companion.saveSyncCollectionLastReset(toVers, collId);
			}
		}

		if(reset.size() > 0)
			_resetMode = true;

		return reset.size() > 0;
	}

	/**
	 * Refreshes the collection list from the server. It first runs the metadata update
	 * synchronously on the worker, skipped when it was already done for this user and app version.
	 * The menu is marked changed when processCollections reports a change, or when the set of
	 * collection signatures gained or lost entries according to arrayDiff. A reset found here
	 * starts a library reset on the UI thread and returns false. Request failures throw from
	 * handleReqError once the busy notice is cleared.
	 */
	protected boolean syncCollections() throws Exception
	{
		Notifications.defaultNot().notify("collections:busy", "*", 
			new HashMap<String, Object>() {{ put("busy", true); }});

		this.updateAppMetadataFn(false, null);

		// Signatures taken before processing, compared with those taken after to spot added or
		// removed collections.
		Vector<String> origCollStr = CollectionObject.getAllSignaturesCached(true);
		RCJSONObject response;

		CollectionAllRequest request = CollectionAllRequest.requestForId(null);
		int status = request.startBlocked();
		if(status == 1 && request.responseObject() != null)
		{
			response = request.responseJSONObject(false);
			if(response == null)
			{
				this.handleReqError(0, request);
				Notifications.defaultNot().notify("collections:busy", "*", 
					new HashMap<String, Object>() {{ put("busy", false); }});
				return false;
			}

			boolean result = CollectionObject.processCollections(response);
			if(result)
				this.addSyncChange("menu", "*");

			//check if reset should be executed
			Vector<RCJSONObject> collections = CollectionObject.getAllCached(true, true, true, -2);
			Vector<String> toReset = new Vector<String>();
			if(shouldDoLibraryReset(collections, toReset))
			{
				final Vector<String> _toReset = toReset;
				MainActivity.main().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						_resetMode = true;
						MainActivity.main().doLibraryReset(_toReset);
					}
				});
				Notifications.defaultNot().notify("collections:busy", "*", 
					new HashMap<String, Object>() {{ put("busy", false); }});
				return false;
			}

			Vector<String> newCollStr = CollectionObject.getAllSignaturesCached(true);
			Vector<String> added = new Vector<String>(), removed = new Vector<String>(); 
			Helpers.arrayDiff(newCollStr, origCollStr, added, removed);

			if(!result)
			{
				if(added.size() > 0 || removed.size() > 0)
				{
					this.addSyncChange("menu", "*");
				}
			}

			this.finalizeSyncChanges();

			Notifications.defaultNot().notify("collections:busy", "*", 
				new HashMap<String, Object>() {{ put("busy", false); }});

		}
		else 
		{
			this.handleReqError(status, request);
			Notifications.defaultNot().notify("collections:busy", "*", 
				new HashMap<String, Object>() {{ put("busy", false); }});
			return false;
		}

		return true;
	}

	/**
	 * Asks for start tasks and starts the worker after 50 ms.
	 */
	public void syncAll()
	{
		_doQueueStartTasks = true;
		this.startSyncWorker(0.05f);
	}

	/**
	 * Re-queues the uploads returned by restartFiles as bulk file adds, using the merge and
	 * resolve choices stored in the file's _custom data (a missing choice counts as false), or
	 * merging when no choices are stored. The old task is closed even when the file no longer
	 * exists.
	 */
	public void fixPendingUploads()
	{
		Vector<SyncTask> tasks = _syncTasks.restartFiles();

		for(SyncTask task : tasks)
		{
			ItemFileObject file;

			file = ItemFileObject.fileForId(task.parent, 0);
			if(file != null)
			{
				RCJSONObject custom = file.getObjectDict("_custom");
				if(custom != null)
				{
					Boolean merge = custom.booleanForKey("merge"); 
					Boolean resolve = custom.booleanForKey("resolve");
					if(merge == null)
						merge = false;
					if(resolve == null)
						resolve = false;
					SyncTask.bulkAddFile(file, merge, resolve);
				}
				else 
				{
					//can't retrieve user conflict preference, merge by default
					SyncTask.bulkAddFile(file, true, false);
				}
			}

			//close task
			_syncTasks.closeTask(task.objectId);
		}
	}

	/**
	 * Asks the server for the state of this user's pending uploads, keyed by upload_id. A task
	 * still "uploading" stays open and a recheck is queued 1 s out; a "failed" one is closed; any
	 * other or missing state closes the task and re-queues the file as a bulk add with its stored
	 * choices. Returns false only when a successful reply holds no JSON; request errors go through
	 * handleReqError, which throws.
	 */
	public boolean checkPendingUploads() throws Exception
	{
		RCJSONObject response = null;
		String userId = Settings.Companion.getUserId();

		CollectionFilePendingReq request = CollectionFilePendingReq.request(null, userId);
		int status = request.startBlocked();
		if(status == 1 && request.responseObject() != null)
		{
			response = request.responseJSONObject(false);
		}
		else 
		{
			//error
			this.handleReqError(status, request);
		}

		if(response == null)
		{
			return false;
		}
		else
		{
			Vector<String> reportedParents = new Vector<String>();
			Vector<SyncTask> tasks = _syncTasks.pendingFiles();
			boolean waitForMoreState = false;

			for(SyncTask task : tasks)
			{
				String parent = task.parent;
				RCJSONObject taskData = task.jsonData();
				String uploadId = taskData.stringForKey("upload_id");
				if(uploadId == null || uploadId.length() == 0)
					continue; //unexpected error

				RCJSONObject state = response.getJSONObject(uploadId);
				if(state != null)
				{
					String stateTxt = state.stringForKey("status");
					if(stateTxt != null && stateTxt.equals("uploading"))
					{
						//still uploading
						waitForMoreState = true;
						continue;
					}

					if(stateTxt != null && stateTxt.equals("failed"))
					{
						//close the task
						_syncTasks.closeTask(task.objectId);
						continue;
					}
				}

				//close the task and restart upload
				_syncTasks.closeTask(task.objectId);

				reportedParents.add(parent);
			}

			for(String parent : reportedParents)
			{
				ItemFileObject file = ItemFileObject.fileForId(parent, 0);
				if(file != null)
				{
					RCJSONObject custom = file.getObjectDict("_custom");
					if(custom != null)
					{
						Boolean merge = custom.booleanForKey("merge"); 
						Boolean resolve = custom.booleanForKey("resolve");
						if(merge == null)
							merge = false;
						if(resolve == null)
							resolve = false;
						SyncTask.bulkAddFile(file, merge, resolve);
					}
					else 
					{
						SyncTask.bulkAddFile(file, true, false);
					}
				}
			}
			if(waitForMoreState)
			{

				//schedule delayed status recheck
				_syncTasks.queuePending(1.0f);
			}
		}
		return true;
	}

	/**
	 * Adds value under type only once, keeping insertion order; a null type or value is ignored.
	 */
	public void addSyncChange(String type, String value)
	{
		if(type == null || value == null)
			return;

		synchronized(_changedSyncData)
		{
			Vector<String> changes = _changedSyncData.get(type);
			if(changes == null)
			{
				changes = new Vector<String>();
				_changedSyncData.put(type, changes);
			}

			if(changes.indexOf(value) < 0)
				changes.add(value);
		}
	}

	/**
	 * Ends a worker pass: hides the activity indicator, clears the "*" busy mark, flushes change
	 * notices and frees the worker slot.
	 */
	public void syncEnd()
	{
		MainActivity.main().showActivityView(false);

		updateBusy(false, "*");
		this.finalizeSyncChanges();
		_syncWorkerBlocked = false;
	}

	/**
	 * Sends one notification per change kind with all its collected ids: two "list" ids become one
	 * "list:update" carrying both. Kinds without a mapping are dropped when the map is cleared.
	 */
	public void finalizeSyncChanges()
	{
		synchronized(_changedSyncData)
		{
			for(String key : _changedSyncData.keySet())
			{
				Vector<String> changes = _changedSyncData.get(key);
				if(key.equals("menu"))
				{
					Notifications.defaultNot().notify("menu:reload", changes, 
						new HashMap<String, Object>() {{ put("clear", true); }});
				}
				else if(key.equals("collection"))
				{
					Notifications.defaultNot().notify("collection:update",
						changes, new HashMap<String, Object>() {{ put("clear", true); }});
				}
				else if(key.equals("list"))
				{
					Notifications.defaultNot().notify("list:update", changes,
						new HashMap<String, Object>() {{ put("clear", true); }});
				}
				else if(key.equals("smartlist"))
				{
					Notifications.defaultNot().notify("smartlist:update", changes, 
						new HashMap<String, Object>() {{ put("clear", true); }});
				}
				else if(key.equals("itemView"))
				{
					Notifications.defaultNot().notify("item:recreated", changes, new HashMap<String, Object>());					
				}
				else if(key.equals("tags"))
				{
					Notifications.defaultNot().notify("tags:update", changes, null);					
				}
			}

			_changedSyncData.clear();
		}

		if(_fulltextTriggered)
		{
			MenuView menu = MainActivity.main().menu();
			if(menu != null)
			{
				RCJSONObject queryData = new RCJSONObject(); 
				queryData.putObject("type", 1);
				menu.removeNotification(queryData);
			}
		}
		_tagsChanged.set(false);
	}

	/**
	 * Job progress events: "start" with the total, "step" with an increment and "end" with 0, each
	 * value sent as a string.
	 */
	public void jobProgressStart(final float count)
	{
		Notifications.defaultNot().notify("jobProgress", 
			new HashMap<String, Object> () {{ put("type", "start"); put("data", String.valueOf(count)); }});
	}

	public void jobProgressAdd(final float count)
	{
		Notifications.defaultNot().notify("jobProgress", 
			new HashMap<String, Object> () {{ put("type", "step"); put("data", String.valueOf(count)); }});
	}

	public void jobProgressEnd()
	{
		Notifications.defaultNot().notify("jobProgress", 
			new HashMap<String, Object> () {{ put("type", "end"); put("data", "0"); }});
	}

	/**
	 * Handles a SyncException. A 400 carrying "collection_reset" empties the task store and resets
	 * that collection's library on the UI thread, returning false so the bulk caller stops. Any
	 * other error goes to handleSyncErrorForRequest, and true is returned whatever that call
	 * returns.
	 */
	public boolean handleSyncErrorForException(SyncException e, SyncTask syncTask)
	{
		CollectionRequest request = e.req;
		int status = request != null ? request.statusCode() : 0;

		if(request != null && status == 400 && request.resultError != null && request.resultError.equals("collection_reset"))
		{
			_resetMode = true;
			final CollectionRequest req = request;
			MainActivity.main().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					SyncTasks.empty();
					_resetMode = true;

					MainActivity.main().doLibraryReset(new Vector<String>() {{ add(req.collId); }});
				}
			});
			return false;
		}

		this.handleSyncErrorForRequest(request, syncTask, null);
		return true;
	}

	/**
	 * Decides per error code what happens to the task, or to every task of a bulk request when no
	 * single task is given. Codes close tasks, wipe objects that no longer exist, leave tasks open
	 * for a subscription check, or queue collection or subscription refreshes; unknown codes close
	 * the tasks and are reported. Empty tasks are closed. Returns false only for HTTP 5xx.
	 */
	public boolean handleSyncErrorForRequest(CollectionRequest request, SyncTask syncTask, String error)
	{
		boolean backtrackSub = false;
		boolean backtrackCollection = false;
		boolean addedMetadata = false;
		RCJSONObject resObj = new RCJSONObject();
		if(request != null && request.responseJSONObject(false) != null)
			resObj = request.responseJSONObject(false);

		String err;

		// An explicit error, taken from a bulk result entry, wins; otherwise the response's "code"
		// is used, then its "error".
		if(error == null && resObj != null)
		{
			err = resObj.stringForKey("code");
			if(err == null)
				err = resObj.stringForKey("error"); //fallback error key
		}
		else 
		{
			err = error;
		}

		if(syncTask == null && request != null && request instanceof CollectionBulkRequest)
		{
			CollectionBulkRequest bulkReq = (CollectionBulkRequest) request;

			// A 400 closes every task of the request before the code checks below.
			if(bulkReq.statusCode() == 400)
			{
				for(SyncTask task : bulkReq.reqTasks())
				{
					_syncTasks.closeTask(task.objectId);
					task.executed = true;
				}
				addedMetadata = true;
			}

			// "deleted" marks the tasks executed without closing them here; syncTasks closes
			// executed tasks when its batch ends.
			if(err != null && err.equals("deleted"))
			{
				for(SyncTask task : bulkReq.reqTasks())
					task.executed = true;
				addedMetadata = true;
			}
			else if(err != null && err.equals("collection_not_found"))
			{
				for(SyncTask task : bulkReq.reqTasks())
				{
					_syncTasks.closeTask(task.objectId);
					task.executed = true;
				}
				backtrackCollection = true;
			}
			else if(err != null && (err.equals("not_found") || err.equals("deleted")))
			{
				for(SyncTask task : bulkReq.reqTasks())
				{
					// Objects the server no longer has are wiped locally along with their queued
					// tasks; the tags of their collection are marked changed when the wipe touched
					// tags.
					_syncTasks.wipeTaskWithAnchor(task.anchor);
					AtomicBoolean tags = new AtomicBoolean(false);
					PdfDocManager.defaultManager().wipeObject(task.anchor, tags);
					if(tags.get())
						this.addSyncChange("tags", SyncedObject.collId(task.anchor));
					_syncTasks.closeTask(task.objectId);
					task.executed = true;
				}

				backtrackCollection = err.equals("not_found");
				addedMetadata = err.equals("not_found");
			}
			else if(err != null && err.equals("inactive_subscription"))
			{
				// An inactive subscription leaves the tasks open and queues a subscription check,
				// so they run again once the licence is refreshed.
				for(SyncTask task : bulkReq.reqTasks())
				{
					task.executed = false;
				}
				backtrackSub = true;
			}
			else if(err != null && err.equals("collection_not_accessible"))
			{
				for(SyncTask task : bulkReq.reqTasks())
				{
					_syncTasks.closeTask(task.objectId);
					task.executed = true;
				}
				backtrackSub = true;
				backtrackCollection = true;
			}
			else if(err != null)
			{
				for(SyncTask task : bulkReq.reqTasks())
				{
					_syncTasks.closeTask(task.objectId);
					task.executed = true;
				}

				addedMetadata = true;
			}
		}
		else 
		{
			if(request != null && request.statusCode == 400 && syncTask != null)
			{
				_syncTasks.closeTask(syncTask.objectId);
				syncTask.executed = true;
			}

			if(err != null && err.equals("collection_not_found"))
			{
				if(syncTask != null)
				{
					_syncTasks.closeTask(syncTask.objectId);
					syncTask.executed = true;
				}
				backtrackCollection = true;
			}
			else if(err != null && (err.equals("not_found") || err.equals("deleted")))
			{
				if(syncTask != null)
				{
					_syncTasks.wipeTaskWithAnchor(syncTask.anchor);
					AtomicBoolean tags = new AtomicBoolean(false);
					PdfDocManager.defaultManager().wipeObject(syncTask.anchor, tags);
					if(tags.get())
						this.addSyncChange("tags", SyncedObject.collId(syncTask.anchor));
					_syncTasks.closeTask(syncTask.objectId);
					syncTask.executed = true;
				}

				backtrackCollection = err.equals("not_found");
				addedMetadata = err.equals("not_found");
			}
			else if(err != null && err.equals("inactive_subscription"))
			{
				if(syncTask != null)
					syncTask.executed = false;

				backtrackSub = true;
			}
			else if(err != null && err.equals("collection_not_accessible"))
			{
				if(syncTask != null)
				{
					_syncTasks.closeTask(syncTask.objectId);
					syncTask.executed = true;
				}
				backtrackSub = true;
				backtrackCollection = true;
			}
			else if(err != null)
			{
				if(syncTask != null)
				{
					_syncTasks.closeTask(syncTask.objectId);
					syncTask.executed = true;
				}

				addedMetadata = true;
			}
		}

		// Follow-up tasks: a subscription refresh, then a collection list refresh.
		if(backtrackSub)
			_syncTasks.queueSubscription();
		if(backtrackCollection)
			_syncTasks.queueCollections();
		if(addedMetadata)
		{
			RCJSONObject errorMetadata = new RCJSONObject();
			if(resObj != null)
				errorMetadata.setObjectForKey(resObj, "error");
			if(syncTask != null)
			{
				if(syncTask.name != null)
					errorMetadata.setObjectForKey(syncTask.name, "taskName");
				if(syncTask.action != null)
					errorMetadata.setObjectForKey(syncTask.action, "taskAction");
				if(syncTask.jsonData() != null)
					errorMetadata.setObjectForKey(syncTask.jsonData(), "taskData");
			}
			else if(request != null)
			{
				String reqStr = request.prepareData();

				if(reqStr != null)
				  errorMetadata.setObjectForKey(reqStr, "reqString");
			}
			this.notifyError("handleSyncErrorForException", errorMetadata, true, true);
		}

		if(syncTask != null && syncTask.isEmpty())
		{
			_syncTasks.closeTask(syncTask.objectId);
		}

		// Server errors (5xx) return false; every other case returns true.
		if(request != null && request.statusCode >= 500 && request.statusCode < 600)
			return false;

		return true;
	}

	/**
	 * Turns a failed request into an exception. Status 1 with a response counts as success and
	 * returns, after reporting the response to debug users. Otherwise HTTP 503 throws "maintance"
	 * and status -4 throws "internet", with an alert unless silent; the worker handles both.
	 * Anything else throws SyncException with the response text or "sync". Callers therefore never
	 * continue past it after a failure.
	 */
	public void handleReqError(int status, DataRequest request) throws Exception
	{
		int code = request.statusCode();

		if(status == 1 && request.responseObject() != null)
		{
			if(Settings.Companion.isCurrentUserDebug())
			{
				if(request.responseObject() != null)
				{
					RCJSONObject data = new RCJSONObject();
					String uri = request.getReqUri();
					if(uri != null)
						data.setObjectForKey(uri, "reqUri");

					String resString = request.responseString(true);
					if(resString != null)
						data.setObjectForKey(resString, "resData");

					this.notifyError("handleReqError", data, true, true);
				}
			}
			return; //processed
		}

		if(code == 503)
		{
			throw new Exception("maintance");
		}

		if(status == -4)
		{
			if(!_doSilentCollection)
			{
				Helpers.showAlert(R.string.network_general_message, R.string.network_general_title);
			}
			throw new Exception("internet");
		}
		String errorCode = request.responseString(true);
		SyncException se = new SyncException(errorCode != null ? errorCode : "sync");
		if(request instanceof CollectionRequest)
			se.req = (CollectionRequest)request;
		throw se;
	}

	public void closeTasksWithAnchor(String anchor)
	{
		_syncTasks.wipeTaskWithAnchor(anchor);
	}

	/**
	 * Queues the task 2 s out under the task store's lock and starts the worker after 3 s. If a
	 * worker is already running, startSyncWorker returns at once and the running worker picks the
	 * task up in its next fetch or idle wait.
	 */
	public void syncAddTask(String name, String action, String parent, String anchor, RCJSONObject task)
	{
		synchronized(_syncTasks)
		{
			_syncTasks.queueTask(name, action, parent, anchor, "", task, 2.0f);
		}
		this.startSyncWorker(3.0f);
	}

	public void syncAddTask(String name, String action, String parent, String anchor, String pars, RCJSONObject task)
	{
		synchronized(_syncTasks)
		{
			_syncTasks.queueTask(name, action, parent, anchor, pars, task, 2.0f);
		}
		this.startSyncWorker(3.0f);
	}

	public void syncAddTask(String name, String action, String parent, String anchor, Vector<RCJSONObject> tasks)
	{
		synchronized(_syncTasks)
		{
			for(RCJSONObject task : tasks)
				_syncTasks.queueTask(name, action, parent, anchor, task, 2.0f);
		}
		this.startSyncWorker(3.0f);
	}

	public boolean isCollectionBusy(final String collId)
	{
		synchronized(_collectionStatus)
		{
			// A collection counts as busy while updateBusy holds an entry for it.
			return _collectionStatus.containsKey(collId);
		}
	}

	/**
	 * Records or clears a busy mark and posts "collection:busy" for the id. A null id stands for
	 * the user's id, and "*" also toggles the activity indicator. Nothing happens once the main
	 * activity is destroyed.
	 */
	public void updateBusy(final boolean status, String collId)
	{
		if(MainActivity.isMainDestroyed())
			return;

		if(collId == null)
			collId = Settings.Companion.getUserId();

		synchronized(_collectionStatus)
		{
			if(status == false)
			{
				_collectionStatus.remove(collId);
			}
			else 
			{
				_collectionStatus.put(collId, "busy");
			}
		}

		if(collId.equals("*")) 
			MainActivity.main().showActivityView(status);
		Notifications.defaultNot().notify("collection:busy", collId,
			new HashMap<String, Object>() {{ put("busy", status); }});
	}

	/**
	 * Loads query aliases from the user's aliases.json, falling back to the bundled default asset
	 * when that file is missing or cannot be parsed.
	 */
	public void loadAppMetadata()
	{
		String jsonPath = Settings.Companion.getUserBasePath() + "/aliases.json";
		String jsonText = Helpers.stringFromPath(jsonPath);
		RCJSONObject aliases;

		if(jsonText != null)
		{
			aliases = RCJSONObject.create(jsonText);
			if(aliases != null)
			{
				QueryGenerator.Companion.loadAliasesWithData(aliases);
				return;
			}
		}

		//load default file
		aliases = RCJSONObject.createFromAsset("default_aliases.json");
		if(aliases != null)
		{
			QueryGenerator.Companion.loadAliasesWithData(aliases);
		}
	}

	/**
	 * Runs three metadata requests in order: aliases, institution proxies, web filters. It is
	 * skipped when the per-user, per-version flag is stored, unless force is set. When running is
	 * given, it drives the progress text "1/3" to "3/3" and cancels between steps. Status -4 on
	 * any step posts "appmeta:end" with an error and leaves the flag unset, so the update is tried
	 * again; other failures still let the flag be stored. At the end the aliases are loaded from
	 * disk or defaults.
	 */
	private void updateAppMetadataFn(boolean force, AtomicBoolean running)
	{
		String metaKey = String.format(Locale.ENGLISH, "metadata_%s_%s", Settings.Companion.getUserId(), Helpers.stringWithAppVersion(true));
		if(!force)
		{
			Settings settings = Settings.Companion.storage();
			if(settings.getBoolean(metaKey, false))
				return; //already ok
		}

		if(running != null && !running.get())
			return;

		String progrMsg = MainActivity.main().getString(R.string.settings_proxy_updating_text);
		if(running != null)
			MainActivity.main().updateProgressView(String.format(Locale.ENGLISH, "%s 1/3", progrMsg));
		_appMetadataStarted = true;
		AliasesRequest aliasReq = AliasesRequest.request(null);
		int st = aliasReq.startBlocked();
		if(st == -4)
		{
			Notifications.defaultNot().notify("appmeta:end", new HashMap<String, Object>() {{ put("status", "error"); }});
			_appMetadataStarted = false;
			return;
		}
		if(st == 1)
		{
			Notifications.defaultNot().notify("appmeta:aliases", new HashMap<String, Object>() {{ put("status", "ok"); }});
			RCJSONObject response = aliasReq.responseJSONObject(true);
			QueryGenerator.Companion.loadAliasesWithData(response);
		}
		if(running != null && !running.get())
			return;

		if(running != null)
			MainActivity.main().updateProgressView(String.format(Locale.ENGLISH, "%s 2/3", progrMsg));
		GetInstProxiesRequest proxReq = GetInstProxiesRequest.request(null);
		st = proxReq.startBlocked();
		if(st == -4)
		{
			Notifications.defaultNot().notify("appmeta:end", new HashMap<String, Object>() {{ put("status", "error"); }});
			_appMetadataStarted = false;
			return;
		}
		if(st == 1)
		{
			String text = proxReq.responseString(false);
			boolean changed = InstitutionProxies.instance().importProxies(text);
			if(changed)
			{
				Notifications.defaultNot().notify("appmeta:proxies", new String[] {}, new HashMap<String, Object>() {{ put("status", "ok"); }});
			}
		}
		if(running != null && !running.get())
			return;

		if(running != null)
			MainActivity.main().updateProgressView(String.format(Locale.ENGLISH, "%s 3/3", progrMsg));
		WebFiltersRequest filterReq = WebFiltersRequest.request(null);
		st = filterReq.startBlocked();
		if(st == -4)
		{
			Notifications.defaultNot().notify("appmeta:end", new HashMap<String, Object>() {{ put("status", "error"); }});
			_appMetadataStarted = false;
			return;
		}
		if(st == 1)
		{
			Notifications.defaultNot().notify("appmeta:filters", new HashMap<String, Object>() {{ put("status", "ok"); }});
		}

		Settings settings = Settings.Companion.storage();
		settings.set(metaKey, true);
		settings.save();

		this.loadAppMetadata();
		_appMetadataStarted = false;
	}

	/**
	 * UI entry point: shows a cancellable progress dialog whose cancel sets running to false, and
	 * runs the update on a new thread. _appMetadataStarted refuses runs that would overlap.
	 */
	public void updateAppMetadata(boolean force)
	{
		if(!Settings.Companion.validateLogin())
			return;
		String metaKey = String.format(Locale.ENGLISH, "metadata_%s_%s", Settings.Companion.getUserId(), Helpers.stringWithAppVersion(true));
		if(!force)
		{
			Settings settings = Settings.Companion.storage();
			if(settings.getBoolean(metaKey, false))
				return; //already ok
		}

		if(_appMetadataStarted)
			return;

		final AtomicBoolean running = new AtomicBoolean(true);

		MainActivity activity = MainActivity.main();
		MainActivity.main().showProgressWithCancel(true, activity.getString(R.string.settings_proxy_updating_text), new MainActivity.ProgressEnd() {
			@Override
			public void onEnd(boolean accepted)
			{
				running.set(false);
			}
		});
		Notifications.defaultNot().notify("appmeta:start", "*", new HashMap<String, Object>() {{ put("status", "ok"); }});

		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				RCSyncManager.this.updateAppMetadataFn(force, running);
				Notifications.defaultNot().notify("appmeta:end", "*", new HashMap<String, Object>() {{ put("status", "done"); }});
				MainActivity.main().hideProgress();
				_appMetadataStarted = false;
			}
		});
		thread.start();
	}

	public void cancelFinish()
	{
		_syncTasks.cancelFinish();
	}

	/**
	 * True when toStopSync holds or the task store has a finish request.
	 */
	public boolean finishRequested()
	{
		if(this.toStopSync())
			return true;
		if(_syncTasks != null)
			return _syncTasks.isFinishRequested();
		return false;
	}

	/**
	 * Waits for the running worker to stop. It shows a progress dialog, asks the full-text
	 * downloader and the task store to finish, and polls once per second for up to 100 s. The
	 * listener gets true when the worker freed its slot in time (stopping after 12 s leaves the
	 * counter at 88) and false after the timeout. With no worker running, the listener gets true
	 * at once on the calling thread.
	 */
	public void requestFinish(final FinishListener listener)
	{
		if(_syncWorkerBlocked)
		{
			MainActivity main = MainActivity.main();
			main.showProgress(true, main.getString(R.string.logout_wait_title));
			FullTextDownloader.defaultDownloader().requestFinish();
			_syncTasks.requestFinish();

			Thread thread = new Thread(() -> {
				int counter = 100;
				while(_syncWorkerBlocked && counter > 0)
				{
					counter--;
					try
					{
						Thread.sleep(1000);
					}
					catch(InterruptedException e) 
					{
					}
				}
				final int _counter = counter;
				MainActivity.main().runOnUiThread(() -> {
					MainActivity act = MainActivity.main();
					act.showProgress(false, act.getString(R.string.logout_wait_title));
					listener.onFinish(_counter > 0);
				});
			});
			thread.start();
		}
		else
		{
			listener.onFinish(true);
		}
	}

	public boolean isBusy()
	{
		// The non-short-circuit | evaluates all three flags; the result is the same as with ||.
		return _alreadyBlocking | _syncWorkerBlocked | _syncUploadBlocked;
	}

	/**
	 * Builds the text from "Name:" and the tag, the message and the stack. When errList is given,
	 * its SHA-256 is used so each distinct text is sent to Sentry only once.
	 */
	public void captureMessage(String tag, String message, String stackTrace, HashMap<String, String> errList)
	{
		//compute hash and add to list
		StringBuilder buffer = new StringBuilder();
		if(tag != null)
		{
			buffer.append("Name:"); buffer.append(tag); buffer.append("\n");
		}
		if(message != null)
		{
			buffer.append(message); buffer.append("\n");
		}
		if(stackTrace != null)
		{
			buffer.append(stackTrace);
		}
		message = buffer.toString();
		if(errList != null)
		{
			String sign = Helpers.stringWithSha256(message);
			if(sign != null)
			{
				if(errList.containsKey(sign))
					return;
				errList.put(sign, sign);
			}
		}

		Sentry.captureMessage(message);
	}

	/**
	 * Developer users receive developer-flagged reports; otherwise tester-flagged reports go to
	 * debug users. The stack is the current thread's, with commas turned into line breaks, and the
	 * data's JSON text is the message.
	 */
	public void notifyError(String tag, RCJSONObject data, boolean forDeveloper, boolean forTester)
	{
		String message = data != null ? data.toString() : "";
		String stack = Arrays.toString(Thread.currentThread().getStackTrace()).replace(',', '\n');
		String pname = tag;

		if(forDeveloper && Settings.Companion.isCurrentUserDeveloper())
		{
			this.captureMessage(pname, message, stack, _messageControl);
		}
		else 
		{
			if(forTester && Settings.Companion.isCurrentUserDebug())
			{
				this.captureMessage(pname, message, stack, _messageControl);
			}
		}
	}

	/**
	 * Same routing as the JSON variant, using the exception's message and its own stack trace.
	 */
	public void notifyError(String tag, Exception error, boolean forDeveloper, boolean forTester)
	{
		String message = error.getMessage();
		String stack = Arrays.toString(error.getStackTrace()).replace(',', '\n');
		String pname = tag;
		
		if(forDeveloper && Settings.Companion.isCurrentUserDeveloper())
		{
			this.captureMessage(pname, message, stack, _messageControl);
		}
		else 
		{
			if(forTester && Settings.Companion.isCurrentUserDebug())
			{
				this.captureMessage(pname, message, stack, _messageControl);
			}
		}
	}

	/**
	 * Same routing as the JSON variant, with a plain message and the current thread's stack.
	 */
	public void notifyError(String tag, String message, boolean forDeveloper, boolean forTester)
	{
		String stack = Arrays.toString(Thread.currentThread().getStackTrace()).replace(',', '\n');
		String pname = tag;
		
		if(forDeveloper && Settings.Companion.isCurrentUserDeveloper())
		{
			this.captureMessage(pname, message, stack, _messageControl);
		}
		else 
		{
			if(forTester && Settings.Companion.isCurrentUserDebug())
			{
				this.captureMessage(pname, message, stack, _messageControl);
			}
		}
	}

	public void disableResetMode()
	{
		_resetMode = false;
	}

	/**
	 * Polls the activity's hintBusy every 10 ms, up to 10000 times (about 100 s), then goes on
	 * even if the activity is still busy.
	 */
	private void waitForBusy() throws InterruptedException
	{
		int waitLimit = 10000;

		while(MainActivity.main().hintBusy > 0 && waitLimit > 0)
		{
			Thread.sleep(10);
			waitLimit--;
			Helpers.log("wait", "waitForBusy(); " + waitLimit);
		}
		return;
	}

	/**
	 * Queues the web collection and interrupts the current batch, so the next fetch can pick it up
	 * soon.
	 */
	public void queueWebCollection(String collId)
	{
		_syncTasks.queueWebCollection(collId);
		this.requestInterrupt();
	}

	/**
	 * syncTasks consumes the flag and clears it; syncTask, syncObjectsFor and handlePostprocess
	 * read it to return early.
	 */
	public void requestInterrupt()
	{
		_interruptSyncJob = true;
	}
}
