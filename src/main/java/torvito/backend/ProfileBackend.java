/*
 * Keeps the signed-in user's profile in a single local database row (id 1) and runs the
 * profile-related HTTP calls to the rewards server. The static methods read and rewrite that row
 * as JSON, mirror it in a static cached copy, and derive a static logged-in flag from whether the
 * row exists. The instance methods check connectivity, build form parameters with buildParams and
 * a request tag with getTag, post the request, parse the JSON body with Gson, and wrap the outcome
 * in a Result. fetchProfile writes a successful response back to the row, and fetchHistory also
 * queues and updates app sync records.
 */
package torvito.backend;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;

import torvito.backend.model.Ad;
import torvito.backend.model.AffiliateResponse;
import torvito.backend.model.HistoryResponse;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Response;
import torvito.common.Facebook;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Error;
import torvito.core.Http;
import torvito.core.Result;
import torvito.database.ProfileTable;
import torvito.database.SyncTable;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileBackend
{
	// Fields
	private final Context context;
	
	// Static fields
	private static int loggedIn;
	/**
	 * Last parsed profile, shared by every instance; loadProfile replaces it only when the row
	 * exists, and fetchProfile replaces it on a successful response.
	 */
	private static ProfileResponse cachedProfile;
	
	// Task codes
	private static final int FETCH_PROFILE = 2;
	/**
	 * Task codes select a parameter branch in buildParams and a tag suffix in getTag; a code with
	 * no case there gets only the common "view" parameter or the bare tag prefix.
	 */
	private static final int UPDATE_GEM = 3;
	private static final int FETCH_HISTORY = 4;
	private static final int SYNC_INSTALLED_APPS = 5;
	private static final int FETCH_PROFILE_UPDATE_GEM = 6;
	private static final int SUBMIT_EMAIL = 7;
	private static final int UPDATE_POSTBACK_STATUS = 8;
	private static final int FETCH_AFFLIATE_TASK = 9;
	private static final int FETCH_FROM_URL = 10;
	
	//--------------------------------------------------------------------------
	// Constructor
	//--------------------------------------------------------------------------
	public ProfileBackend(Context context)
	{
		this.context = context;
	}
	
	//--------------------------------------------------------------------------
	// Static methods
	//--------------------------------------------------------------------------
	public static void setLoggedIn(boolean value)
	{
		// Stores 1 or 0 so isLoggedIn can compare against 1; until this or refreshLoginState runs,
		// the static default 0 reads as logged out.
		loggedIn = value ? 1 : 0;
	}
	
	//--------------------------------------------------------------------------
	// Clear stored profile then refresh login state
	//--------------------------------------------------------------------------
	public static void clearProfile()
	{
		// Removing the row before refreshLoginState makes the flag drop to 0; cachedProfile itself
		// is not cleared here.
		SugarRecord.deleteAll(ProfileTable.class);
		refreshLoginState();
	}
	
	//--------------------------------------------------------------------------
	// Load profile
	//--------------------------------------------------------------------------
	public static ProfileResponse loadProfile()
	{
		// The profile is always kept at id 1, so this lookup is the only way the stored copy is
		// found.
		ProfileTable table = SugarRecord.findById(ProfileTable.class, 1L);
		if (table != null)
		{
			ProfileResponse response = null;
			
			try
			{
				// A body that fails to parse leaves response null, which then replaces the cache,
				// so a corrupt row yields null rather than an older profile.
				response = App.getGson().fromJson(table.getJson(), ProfileResponse.class);
			}
			catch (JsonSyntaxException ignored) {}
			
			passThrough(response);
			
			cachedProfile = response;
		}
		
		// When no row exists, whatever cachedProfile held before, possibly null, is returned
		// unchanged.
		return cachedProfile;
	}
	
	//--------------------------------------------------------------------------
	// Get current logged in user id
	//--------------------------------------------------------------------------
	public static String getUid()
	{
		ProfileResponse response = loadProfile();
		// A uid of 0 is treated the same as having no profile, so callers get null instead of "0".
		if (response != null && response.profile != null && response.profile.uid != 0)
			return String.valueOf(response.profile.uid);
		
		return null;
	}
	
	//--------------------------------------------------------------------------
	// Alter login state only
	//--------------------------------------------------------------------------
	public static void refreshLoginState()
	{
		try
		{
			// The flag reflects only whether row 1 exists, not whether its JSON parses.
			loggedIn = (SugarRecord.findById(ProfileTable.class, 1L) == null) ? 0 : 1;
		}
		catch (SQLiteException e)
		{
			// A database error counts as logged out rather than propagating.
			loggedIn = 0;
		}
	}
	
	//--------------------------------------------------------------------------
	// Check whether to show double bonus dialog
	//--------------------------------------------------------------------------
	public static boolean shouldShowDoubleBonus()
	{
		ProfileResponse response = loadProfile();
		// The dialog is considered only for main or production builds and only when the profile
		// carries a double-bonus block.
		if ((Config.isMainBuild || Config.isProduction) && response != null && response.profile != null && response.profile.double_bonus_dialog != null)
		{
			// Both conditions are needed, for example a countdown of 120 with security status
			// "none" gives true, while a countdown of 0 or any other status gives false.
			return ((response.profile.double_bonus_dialog.countdown > 0)
					&& Utils.getSecurityStatus().equals("none"));
		}
		
		return false;
	}
	
	//--------------------------------------------------------------------------
	// Get login state
	//--------------------------------------------------------------------------
	public static boolean isLoggedIn()
	{
		return (loggedIn == 1);
	}
	
	//--------------------------------------------------------------------------
	// Update coin balance in database
	//--------------------------------------------------------------------------
	public static void updateCoin(String coin)
	{
		// The row is checked first so no write happens when no profile has been saved.
		ProfileTable table = SugarRecord.findById(ProfileTable.class, 1L);
		if (table != null)
		{
			ProfileResponse response = loadProfile();
			if (response != null && response.profile != null)
			{
				// loadProfile just put this same object in cachedProfile, so the cache sees the
				// new coin value as well as the row.
				response.profile.coin = coin;
				table.setJson(App.getGson().toJson(response));
				table.save();
			}
		}
	}
	
	//--------------------------------------------------------------------------
	// Update email in database
	//--------------------------------------------------------------------------
	public static void updateEmail(String email)
	{
		// Rewrites the stored JSON with the new address, leaving every other profile field as it
		// was loaded.
		ProfileTable table = SugarRecord.findById(ProfileTable.class, 1L);
		if (table != null)
		{
			ProfileResponse response = loadProfile();
			response.profile.u_mail = email;
			table.setJson(App.getGson().toJson(response));
			table.save();
		}
	}
	
	//--------------------------------------------------------------------------
	// Save profile to database
	//--------------------------------------------------------------------------
	public static void saveProfile(String json, int id)
	{
		// Reuses row 1 if present, otherwise creates it with an explicit id so later findById(…,
		// 1L) lookups find it.
		ProfileTable table = SugarRecord.findById(ProfileTable.class, 1L);
		if (table == null)
		{
			table = new ProfileTable();
			table.setId(1L);
		}
		
		table.setUid(id);
		table.setJson(json);
		table.save();
		
		// Saving a profile is what switches the logged-in flag to 1.
		refreshLoginState();
	}
	
	//--------------------------------------------------------------------------
	// Fetch from a url with param
	//--------------------------------------------------------------------------
	public Result fetchFromUrl(String url)
	{
		if (!Utils.isNetworkConnected())
			return new Result(Error.OFFLINE);
		
		String baseUrl = url.split("\\?")[0];
		Map<String, String> params = Utils.parseQuery(url.split("\\?")[1]);
		
		Http.Request request = Http.newRequest();
		request.setUrl(baseUrl);
		request.postForm(params);
		// FETCH_FROM_URL has no case in getTag, so this request is tagged with just
		// "ProfileBackend.".
		request.setTag(getTag(FETCH_FROM_URL));
		
		Result result = request.executeForBody();
		if (result.isSuccess())
		{
			String json = (String)result.getPayload();
			if (json != null)
			{
				Response response = null;
				try
				{
					response = App.getGson().fromJson(json, Response.class);
				}
				catch (JsonSyntaxException ignored) {}
				
				// A body that parses but reports failure is treated as a data error, the same as
				// one that does not parse.
				if (response != null && response.isSuccess())
					return new Result(null, response);
				else
					return new Result(Error.DATA);
			}
		}
		
		return new Result(Error.NETWORK);
	}
	
	//--------------------------------------------------------------------------
	// Fetch history
	//--------------------------------------------------------------------------
	public Result fetchHistory(String type)
	{
		if (!Utils.isNetworkConnected())
			return new Result(Error.OFFLINE);

		Result result;
		String json;
		
		// The sample flag swaps in a fixed JSON file fetched without any form parameters, so the
		// type filter is not sent.
		if (Config.useSampleHistory)
		{
			Http.Request request = Http.newRequest();
			request.setUrl("https://samples.example/sample_history.json");
			request.setTag(getTag(FETCH_HISTORY));
			
			result = request.executeForBody();
		}
		else
		{
			Bundle b = new Bundle();
			b.putString("h_type", type);
			
			Http.Request request = Http.newRequest();
			request.setUrl(Link.rewardsProfileUrl);
			request.postForm(buildParams(FETCH_HISTORY, b));
			request.setTag(getTag(FETCH_HISTORY));
			
			result = request.executeForBody();
		}
		
		if (result.isSuccess())
		{
			json = (String)result.getPayload();
			
			HistoryResponse response = null;
			try
			{
				// Gson returns null for a null body, which falls through to the data error below.
				response = App.getGson().fromJson(json, HistoryResponse.class);
			}
			catch (JsonSyntaxException ignored) {}
			
			if (response != null)
			{
				if (response.success)
				{
					// Collects app ids from completed entries so the pending loop below can drop
					// duplicates and the database pass can mark them completed.
					List<String> appIds = new ArrayList<>();
					
					if (response.completed != null && response.completed.length > 0)
					{
						for (Object item : response.completed)
						{
							if (item instanceof Ad)
							{
								Ad ad = (Ad)item;
								// Every completed ad is queued locally with completed status
								// before the pending list is processed.
								InstalledBackend.queueApp(context, ad, SyncTable.STATUS_COMPLETED);
								appIds.add(ad.app_id);
							}
						}
					}
					
					if (response.pending != null && response.pending.length > 0)
					{
						// Rebuilt list that replaces response.pending, keeping non-Ad items and
						// pending ads not already completed.
						List<Object> newList = new ArrayList<>();
						
						for (Object item : response.pending)
						{
							if (item instanceof Ad)
							{
								Ad ad = (Ad)item;
								
								// Skip pending entries that are already completed
								if (!(appIds.contains(ad.app_id)))
								{
									newList.add(ad);
									InstalledBackend.queueApp(context, ad, SyncTable.STATUS_PENDING);
								}
								
								// Retention ads are marked opened even when they were dropped from
								// the pending list as already completed.
								if (ad.retention)
									InstalledBackend.updateSyncStatus(ad, SyncTable.STATUS_OPENED);
							}
							else
							{
								newList.add(item);
							}
						}
						
						response.pending = newList.toArray(new Object[newList.size()]);
					}
					
					if (!(appIds.isEmpty()))
					{
						String[] args = appIds.toArray(new String[appIds.size()]);
						// Builds one placeholder per id, for example three ids give "?,?,?", so
						// the ids are bound as arguments rather than joined into the SQL text.
						String placeholders = TextUtils.join(",", Collections.nCopies(args.length, "?"));
						List<SyncTable> rows = SugarRecord.find(SyncTable.class, "app_id IN (" + placeholders + ")", args);
						for (SyncTable row : rows)
						{
							// Any sync row for a completed app is forced to completed, whatever
							// status the queueing above left it with.
							row.setStatus(SyncTable.STATUS_COMPLETED);
							row.save();
						}
					}
					
					return new Result(null, response);
				}
				else if (response.message != null && !(response.message.isEmpty()))
				{
					// A failed response with a non-empty server message is passed to the caller as
					// a custom error carrying that text.
					return new Result(Error.CUSTOM, response.message);
				}
			}
			
			return new Result(Error.DATA);
		}
		
		// A failed request returns the request's own Result, not a generic network error as the
		// other calls do.
		return result;
	}
	
	//--------------------------------------------------------------------------
	// Submit email
	//--------------------------------------------------------------------------
	public Result submitEmail(String email)
	{
		if (!Utils.isNetworkConnected())
			return new Result(Error.OFFLINE);
		
		Bundle bundle = new Bundle();
		bundle.putString("email", email);
		
		Http.Request request = Http.newRequest();
		request.setUrl(Link.profileUrl);
		request.postForm(buildParams(SUBMIT_EMAIL, bundle));
		request.setTag(getTag(SUBMIT_EMAIL));
		
		Result result = request.executeForBody();
		if (result.isSuccess())
		{
			String json = (String)result.getPayload();
			if (json != null)
			{
				Response response = null;
				try
				{
					response = App.getGson().fromJson(json, Response.class);
				}
				catch (JsonSyntaxException ignored) {}
				
				// Unlike fetchFromUrl, a parsed response is returned without checking its success
				// flag, so the caller must inspect it.
				if (response != null)
					return new Result(null, response);
				else
					return new Result(Error.DATA);
			}
		}
		
		return new Result(Error.NETWORK);
	}
	
	//------------------------------------------------------------------
	// Fetch Url
	//------------------------------------------------------------------
	public Result fetchUrl(String url)
	{
		// Delegates entirely to requestUrl, so both share its tag and its success check.
		return requestUrl(url);
	}
	
	//--------------------------------------------------------------------------
	// Update post back status
	//--------------------------------------------------------------------------
	public Result updatePostbackStatus(String pid)
	{
		if (!Utils.isNetworkConnected())
			return new Result(Error.OFFLINE);
		
		Bundle bundle = new Bundle();
		bundle.putString("pid", pid);
		
		Http.Request request = Http.newRequest();
		request.setUrl(Link.rewardsProfileUrl);
		request.postForm(buildParams(UPDATE_POSTBACK_STATUS, bundle));
		request.setTag(getTag(UPDATE_POSTBACK_STATUS));
		
		Result result = request.executeForBody();
		if (result.isSuccess())
		{
			String json = (String)result.getPayload();
			if (json != null)
			{
				Response response = null;
				try
				{
					response = App.getGson().fromJson(json, Response.class);
				}
				catch (JsonSyntaxException ignored) {}
				
				// As in submitEmail, a parsed response counts as a result even when the server
				// reports failure.
				if (response != null)
					return new Result(null, response);
				else
					return new Result(Error.DATA);
			}
		}
		
		return new Result(Error.NETWORK);
	}
	
	//------------------------------------------------------------------
	// Request external url
	//------------------------------------------------------------------
	public Result requestUrl(String url)
	{
		if (!Utils.isNetworkConnected())
			return new Result(Error.OFFLINE);
		
		Http.Request request = Http.newRequest();
		request.setUrl(url);
		// Tagged with the profile-update-gem code, the only place that code is used.
		request.setTag(getTag(FETCH_PROFILE_UPDATE_GEM));
		// An empty form makes this a POST with no fields rather than a GET.
		request.postForm(new HashMap<String, String>());
		
		Result result = request.executeForBody();
		if (result.isSuccess())
		{
			String json = (String)result.getPayload();
			if (json != null)
			{
				Response response = null;
				try
				{
					response = App.getGson().fromJson(json, Response.class);
				}
				catch (JsonSyntaxException ignored) {}
				
				if (response != null && response.isSuccess())
					return new Result(null, response);
				else
					return new Result(Error.DATA);
			}
		}
		
		return new Result(Error.NETWORK);
	}
	
	//--------------------------------------------------------------------------
	// Fetch profile
	//--------------------------------------------------------------------------
	public Result fetchProfile(Bundle bundle)
	{
		// Loading first refreshes cachedProfile from the row even when the device turns out to be
		// offline.
		ProfileResponse response = loadProfile();
	
		if (!Utils.isNetworkConnected())
			return new Result(Error.OFFLINE);
		
		Http.Request request = Http.newRequest();
		request.setUrl(Link.baseUrl);
		request.postForm(buildParams(FETCH_PROFILE, bundle));
		request.setTag(getTag(FETCH_PROFILE));
		
		Result result = request.executeForBody();
		if (result.isSuccess())
		{
			String json = (String)result.getPayload();
			if (json != null)
			{
				try
				{
					// If the body does not parse, a data error is returned.
					response = App.getGson().fromJson(json, ProfileResponse.class);
				}
				catch (JsonSyntaxException ignored)
				{
					return new Result(Error.DATA);
				}
				
				// Only a response with success set is cached and saved, and saving also sets the
				// logged-in flag through saveProfile.
				if (response != null && response.success)
				{
					cachedProfile = response;
					if (response.profile != null)
						saveProfile(json, response.profile.uid);
				}
				
				passThrough(response);
				
				// An unsuccessful but parseable response is still returned with no error, and the
				// cached and stored profile stay as they were.
				return new Result(null, response);
			}
		}
		
		return new Result(Error.NETWORK);
	}

	//-------------------------------------------------------------------------
	// Build url parameters
	//-------------------------------------------------------------------------
	private Map<String, String> buildParams(int taskCode, Bundle bundle)
	{
		// A null bundle is replaced so the branches below can read keys without null checks;
		// missing keys then come back as null or the given default.
		if (bundle == null)
			bundle = new Bundle();

		Map<String, String> params = new HashMap<>();
		// Every task sends view=json; the task code then adds its own fields.
		params.put("view", "json");
		
		// Fetch affiliate task
		if (taskCode == FETCH_AFFLIATE_TASK)
		{
			params.put("url", bundle.getString("affiliate_url"));
		}
		
		// Fetch profile task
		else if (taskCode == FETCH_PROFILE)
		{
			params.put("op", "gui");
			params.put("act", "profile");
			params.put("enable_permission", String.valueOf(Facebook.isUserLinkGranted()));
			
			String countryCode = Utils.getCountryCode();
			// A missing country code, or the literal text "null", falls back to "MY" for the
			// profile request.
			if (countryCode == null || countryCode.equals("null"))
				countryCode = "MY";
			
			params.put("ct", countryCode);
			params.put("app_type", Utils.getSecurityStatus());
			
			// Sdk referral enabled?
			SharedPreferencesUtil preferences = new SharedPreferencesUtil(context);
			// The referral preference defaults to -1 when absent, so sdk=1 is sent only when it
			// has never been set to zero or above.
			if (preferences.getInt("enable_referral", -1) < 0)
				params.put("sdk", "1");
			
			// Send FB Access Token
			String fbAccessToken = bundle.getString("fb_access_token");
			if (fbAccessToken != null && !fbAccessToken.isEmpty())
				params.put("fbat", fbAccessToken);
		}
		
		// Update coin task
		else if (taskCode == UPDATE_GEM)
		{
			params.put("act", "profile");
			params.put("op", "ude");
			params.put("ulc", bundle.getString("other_coin", ""));
			params.put("ao", "1");
			
			// Facebook native
			params.put("fnt", bundle.getString("fb_native_title", ""));
			// Slashes in the device info become dashes, for example "x/y" is sent as "x-y".
			params.put("fnd", Utils.getDeviceInfo().replace("/", "-"));
			
			// Add country code
			String countryCode = Utils.getCountryCode();
			// This branch sends "-" for a missing country code instead of the profile branch's
			// "MY".
			if (countryCode != null)
				params.put("ct", countryCode);
			else
				params.put("ct", "-");
			
			// Add encrypted time
			try
			{
				String hash = Utils.getEncryptedTime();
				params.put("hash", hash);
			}
			catch (Exception e)
			{
				// If the time hash cannot be produced the request goes out without a hash field
				// rather than failing.
				e.printStackTrace();
			}
		}
		
		// History task
		else if (taskCode == FETCH_HISTORY)
		{
			String androidId = Utils.getAndroidId();
			if (androidId != null)
				params.put("udid", androidId);
			
			params.put("mdl", Utils.getDeviceModel());
			params.put("dv", "2");
			
			if (Config.isDebug)
				params.put("dbg", "1");
			
			// History type filter
			String historyType = bundle.getString("h_type");
			if (historyType != null)
				params.put("htype", historyType);
		}
		
		// Installed apps task
		else if (taskCode == SYNC_INSTALLED_APPS)
		{
			params.put("op", "update_member_app_list");
			
			String installedApps = AdBackend.getInstalledAppsList();
			params.put("apps", installedApps);
			
			String androidId = Utils.getAndroidId();
			if (androidId != null)
				params.put("udid", androidId);
			
			String packageName = Utils.getPackageName();
			params.put("app", packageName);
		}
		
		// Update user's email task
		else if (taskCode == SUBMIT_EMAIL)
		{
			params.put("op", "uem");
			// The em field is added only when the caller put an email key in the bundle.
			if (bundle.containsKey("email"))
				params.put("em", bundle.getString("email", ""));
		}
		
		// Update post back status
		else if (taskCode == UPDATE_POSTBACK_STATUS)
		{
			params.put("op", "update_postback_status");
			params.put("pid", bundle.getString("pid"));
		}
		
		return params;
	}
	
	//-------------------------------------------------------------------------
	// Get tag name
	//-------------------------------------------------------------------------
	private String getTag(int taskCode)
	{
		// Tags share the "ProfileBackend." prefix; the suffix identifies the task, and unmatched
		// codes keep the bare prefix.
		String tag = "ProfileBackend.";
		
		switch (taskCode)
		{
			case FETCH_PROFILE:
				tag += "get.info";
				break;
			
			case UPDATE_GEM:
				tag += "update.coin";
				break;
			
			case FETCH_PROFILE_UPDATE_GEM:
				tag += "update.gem";
				break;
			
			case FETCH_HISTORY:
				tag += "history";
				break;
			
			case SYNC_INSTALLED_APPS:
				tag += "installed.app";
				break;
			
			case SUBMIT_EMAIL:
				tag += "update.email";
				break;
				
			case UPDATE_POSTBACK_STATUS:
				tag += "update.postback.status";
				break;
			
			case FETCH_AFFLIATE_TASK:
				tag += "affiliate";
				break;
		}
		
		return tag;
	}
	
	//------------------------------------------------------------------
	// Result with an empty error type
	//------------------------------------------------------------------
	public Result emptyResult()
	{
		// Gives callers a ready Result carrying the empty error, with no request made.
		return new Result(Error.EMPTY);
	}
	
	//--------------------------------------------------------------------------
	// Fetch affiliate
	//--------------------------------------------------------------------------
	public Result fetchAffiliate(String url)
	{
		if (!Utils.isNetworkConnected())
			return new Result(Error.OFFLINE);

		Bundle bundle = new Bundle();
		bundle.putString("affiliate_url", url);
		
		Http.Request request = Http.newRequest();
		// The affiliate URL travels as the url form field built by buildParams, not as the request
		// address.
		request.setUrl(Link.affiliatesUrl);
		request.postForm(buildParams(FETCH_AFFLIATE_TASK, bundle));
		request.setTag(getTag(FETCH_AFFLIATE_TASK));

		Result result = request.executeForBody();
		if (result.isSuccess())
		{
			String json = (String)result.getPayload();
			if (json != null)
			{
				AffiliateResponse response = null;
				try
				{
					response = App.getGson().fromJson(json, AffiliateResponse.class);
				}
				catch (JsonSyntaxException ignored) {}
				
				// Any response that parses is returned, and its contents are left for the caller
				// to judge.
				if (response != null)
					return new Result(null, response);
				else
					return new Result(Error.DATA);
			}
		}
		
		return new Result(Error.NETWORK);
	}

	//--------------------------------------------------------------------------
	// Returns the response unchanged
	//--------------------------------------------------------------------------
	private static ProfileResponse passThrough(ProfileResponse response)
	{
		// Gives back the same reference it receives without reading or changing any field.
		return response;
	}
}
