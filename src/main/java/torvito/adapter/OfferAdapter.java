/*
 * Backs a RecyclerView offers screen with a mixed list of row models (headers, gig tasks and
 * categories, a misc reward card, tall ad offers, partner entries, VIP, empty-state notices, a
 * quest and a spacer) and routes taps on them to a Listener. Callers feed server responses through
 * the public updateItems overloads. Each one stores its response and triggers the private
 * updateItems, which posts to the main looper and rebuilds mItems from the stored responses in a
 * fixed order. getItemViewType maps each row object's class to a view type, onCreateViewHolder
 * inflates the matching layout and wires its views back to onClick, and onBindViewHolder lets the
 * row object bind itself. Rows that hold timers are reused or cancelled across rebuilds, and
 * destroy stops them.
 */
package torvito.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import torvito.activity.GigsActivity;
import torvito.activity.LuckyDrawActivity;
import torvito.adapter.holder.OfferViewHolder;
import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferGigs;
import torvito.adapter.model.OfferGigsCategory;
import torvito.adapter.model.OfferHeader;
import torvito.adapter.model.OfferHeaderCountDown;
import torvito.adapter.model.OfferLoading;
import torvito.adapter.model.OfferMisc;
import torvito.adapter.model.OfferPartner;
import torvito.adapter.model.OfferQuest;
import torvito.adapter.model.OfferSpacer;
import torvito.adapter.model.OfferVip;
import torvito.backend.NoticeBackend;
import torvito.backend.model.Ad;
import torvito.backend.model.AdsResponse;
import torvito.backend.model.Affiliate;
import torvito.backend.model.AffiliatesResponse;
import torvito.backend.model.GigsCatResponse;
import torvito.backend.model.GigsFeaturedResponse;
import torvito.backend.model.GigsLabelCatResponse;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.core.Config;
import moo.locker.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.andexert.library.RippleView;
import com.moo.booster.thor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Implements View.OnClickListener so this one instance serves every wired view, and
 * OfferLoading.OnClickListener so the empty-state rows, which are built with this adapter, can
 * call luckyDrawOnOpen.
 */
public class OfferAdapter extends RecyclerView.Adapter<OfferViewHolder> implements
    View.OnClickListener,
    OfferLoading.OnClickListener {

  /**
   * Setting keys passed to Listener.onAutoSettingChanged when a gig task or gig category row is in
   * page or video open mode.
   */
  public static final String AUTO_PAGE = "auto_page";
  public static final String AUTO_VIDEO = "auto_video";

  private static final int MAX_CASHBACK = 3;
  /**
   * View type ids returned by getItemViewType; several are also passed as the int type to
   * OfferHeader and OfferLoading in updateItems, for example TYPE_GIGS, TYPE_SPACER, TYPE_LOADING
   * and TYPE_NATIVE_AD.
   */
  private static final int TYPE_HEADER = 1;
  private static final int TYPE_MISC = 2;
  private static final int TYPE_AD = 3;
  private static final int TYPE_CASHBACK = 4;
  private static final int TYPE_NATIVE_AD = 5;
  private static final int TYPE_PARTNER = 6;
  private static final int TYPE_SPACER = 7;
  private static final int TYPE_LOADING = 8;
  private static final int TYPE_VIP = 9;
  private static final int TYPE_GIGS = 10;
  private static final int TYPE_COUNT_DOWN_HEADER = 11;
  private static final int TYPE_GIGS_CAT = 12;
  private static final int TYPE_QUEST = 13;

  private static final int MAX_OFFER_AD = 6;
  private static final int MAX_OFFER_GIGS = 3;
  /**
   * Preference key holding the time, in seconds, when an empty offer list was first shown; it is
   * written when the no-ads notice appears, removed as soon as ads exist, and read by
   * checkNoOfferResetDuration.
   */
  private static final String PREF_NO_OFFER_RESET_DEVICE_TIMESTAMP = "no_offer_reset_device_timestamp";

  private final Activity mActivity;
  /**
   * Rows in display order; this one list object is cleared and refilled by each rebuild and read
   * through getItem.
   */
  private List<Object> mItems = new ArrayList<>();
  private AdsResponse mResponse;
  private GigsFeaturedResponse[] mGigsFeaturedResponse;
  private GigsLabelCatResponse[] mGigsLabelCatResposne;
  private GigsCatResponse[] mGigsCatResponse;
  private Context mContext;
  /**
   * Kept across rebuilds so the misc card keeps its timers, and later rebuilds only call
   * updateProfile on it. It is set to null by refreshMisc and after an allowed spin, so the next
   * rebuild creates a new one.
   */
  private OfferMisc mOfferMisc;
  /**
   * Countdown header above the ad offers; its timer is cancelled before each rebuild creates a
   * replacement.
   */
  private OfferHeaderCountDown mOfferAdHeader;
  private OfferQuest mOfferQuest;
  private ProfileResponse mProfileResponse;
  private NoticeResponse mNoticeResponse;
  private AffiliatesResponse mAffiliatesResponse;
  private SharedPreferencesUtil mPref;
  private boolean mHasInit;
  private Listener mListener;
  /**
   * Together with mDisplayedOffers this decides when the ads are re-snapshotted: the AdsResponse
   * overload sets the flag and clears the snapshot, and the next rebuild copies mResponse.ads
   * once. Rebuilds triggered by other responses reuse that same snapshot.
   */
  private boolean mIsUpdateOffers;
  private List<Ad> mDisplayedOffers;
  private List<GigsCatResponse> mDisplayedGigsCat;
  /**
   * Header placed first in the gigs section when category data exists; getGigsPosition finds its
   * index.
   */
  private OfferHeader mGigsOfferHeader;
  private int mGigsPosition;

  /**
   * updateItems only posts the rebuild to the main looper, so when the adapter is built on the
   * main thread the rebuild runs after this constructor returns, by which time the mPref it reads
   * has been created below.
   */
  public OfferAdapter(Activity activity, Listener listener) {
    mActivity = activity;
    mContext = activity.getApplicationContext();
    mListener = listener;
    updateItems();
    mHasInit = true;
    if (mPref == null) {
      mPref = new SharedPreferencesUtil(activity);
    }
  }

  /**
   * Stops the row timers, empties the list and drops the listener. The change notification is
   * posted to the main looper, and onClick ignores taps once mListener is null.
   */
  public void destroy() {
    OfferVip.cancelTimer();
    if (mOfferQuest != null)
      mOfferQuest.stop();
    mItems.clear();
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        notifyDataSetChanged();
      }
    });
    mListener = null;
  }

  /**
   * Returns -1 when no gigs header is in the list, for example before category data has arrived or
   * after destroy.
   */
  public int getGigsPosition() {
    return mItems.indexOf(mGigsOfferHeader);
  }

  /**
   * Positions at or beyond the end, or any position in an empty list, yield null instead of
   * throwing.
   */
  public Object getItem(int position) {
    if (mItems.size() > 0 && position < mItems.size()) {
      return mItems.get(position);
    }
    return null;
  }

  @Override
  public int getItemCount() {
    int count = 0;
    if (mItems != null) {
      count = mItems.size();
    }
    return count;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Dispatch is by the row object's class, so every OfferHeader row maps to TYPE_HEADER whatever
   * int type it carries; OfferHeaderCountDown rows get their own type but inflate the same layout.
   */
  @Override
  public int getItemViewType(int position) {
    Object object = getItem(position);
    if (object instanceof OfferHeader) {
      return TYPE_HEADER;
    } else if (object instanceof OfferMisc) {
      return TYPE_MISC;
    } else if (object instanceof OfferAdTall) {
      return TYPE_AD;
    } else if (object instanceof OfferPartner) {
      return TYPE_PARTNER;
    } else if (object instanceof OfferSpacer) {
      return TYPE_SPACER;
    } else if (object instanceof OfferLoading) {
      return TYPE_LOADING;
    } else if (object instanceof OfferVip) {
      return TYPE_VIP;
    } else if (object instanceof OfferGigs) {
      return TYPE_GIGS;
    } else if (object instanceof OfferHeaderCountDown) {
      return TYPE_COUNT_DOWN_HEADER;
    } else if (object instanceof OfferGigsCategory) {
      return TYPE_GIGS_CAT;
    } else if (object instanceof OfferQuest) {
      return TYPE_QUEST;
    }
    return super.getItemViewType(position);
  }

  /**
   * Opens a screen chosen by pos: 5 starts LuckyDrawActivity with a server URL, 10 starts
   * GigsActivity, and any other value does nothing. These values equal TYPE_NATIVE_AD and
   * TYPE_GIGS, the types updateItems gives to the no-ads and no-gigs OfferLoading rows.
   */
  @Override
  public void luckyDrawOnOpen(int pos) {

    if (mContext != null) {
      switch (pos) {
        case 5:
          //for luckydraw
          String luckydrawUrl = Config.useAlternateServer
              ? "https://www.portal-one.example/rewards/redeem_draw/?op=redirect&pid=24"
              : "https://app.portal-two.example/redeem_draw/?op=redirect&pid=19";
          // Appends the current time in seconds as a query value, so each open produces a distinct
          // URL.
          luckydrawUrl += "&time=" + Utils.getCurrentTimeSeconds();
          Intent luckydrawIntent = new Intent(mContext, LuckyDrawActivity.class);
          // NEW_TASK is needed because mContext is the application context rather than an
          // Activity; the same applies to the gigs intent below.
          luckydrawIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          luckydrawIntent.putExtra("other_url", luckydrawUrl);

          mContext.startActivity(luckydrawIntent);

          break;
        case 10:
          //for gigs
          Intent intent = new Intent(mContext, GigsActivity.class);
          intent.putExtra("gigs", 1);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          mContext.startActivity(intent);
          break;
      }
    }
  }

  /**
   * Every wired view shares this handler. The view's tag must hold the row's adapter position as
   * an Integer, the view id selects the action, and an instanceof check in each case ignores a tag
   * that points at a different kind of row.
   */
  @Override
  public void onClick(View view) {
    if (mListener == null) return;
    if (view.getTag() == null) return;
    int position = (Integer) view.getTag();
    final Object object = getItem(position);
    switch (view.getId()) {
      case R.id.moocode:
        if (object instanceof OfferMisc) {
          mListener.onMoocodeClicked();
        }
        break;
      case R.id.gig_tasks_container:
        if (object instanceof OfferGigs) {
          OfferGigs offer = (OfferGigs) object;
          // Page mode takes precedence over video mode; only when neither is open is the task's
          // URL passed on as a category link.
          if (offer.isPageOpen()) {
            mListener.onAutoSettingChanged(AUTO_PAGE, true);
          } else if (offer.isVideoOpen()) {
            mListener.onAutoSettingChanged(AUTO_VIDEO, true);
          } else {
            String url = offer.getUrl();
            mListener.onGigsCategoryClicked(url);
          }
        }
        break;
      case R.id.gig_cat_container:
        if (object instanceof OfferGigsCategory) {
          OfferGigsCategory offerGigsCategory = (OfferGigsCategory) object;
          // Unlike a gig task row, a category in page mode reports AUTO_PAGE with enable set to
          // false.
          if (offerGigsCategory.isPageOpen()) {
            mListener.onAutoSettingChanged(AUTO_PAGE, false);
          } else {
            String urlCat = offerGigsCategory.getUrl();
              mListener.onGigsCategoryClicked(urlCat);
          }
        }
        break;
      case R.id.watch:
        if (object instanceof OfferMisc) {
          mListener.onWatchClicked();
        }
        break;
      case R.id.spin:
        if (object instanceof OfferMisc) {
          OfferMisc offerMisc = (OfferMisc) object;
          // A spin is allowed only once the gem countdown has reached zero. For example, 30000 ms
          // remaining passes false and keeps the card, while 0 passes true.
          boolean spinEnabled = offerMisc.getGemRemainingMillis() <= 0;
          mListener.onSpinClicked(spinEnabled);
          if (spinEnabled) {
            // After an allowed spin the card's timers are stopped and the reference is dropped, so
            // the next rebuild makes a fresh OfferMisc from the current profile.
            offerMisc.stopTimers();
            mOfferMisc = null;
          }
        }
        break;
      case R.id.tap:
        if (object instanceof OfferHeader) {
          OfferHeader offerHeader = (OfferHeader) object;
          mListener.onHeaderTap(offerHeader.getType());
        }
        break;
      case R.id.offer_partner_container:
        if (object instanceof OfferPartner) {
          OfferPartner offerPartner = (OfferPartner) object;
          // A positive type marks a built-in partner row, which the rebuild creates with 1, 2, 3
          // or 5; any other value sends the row's Affiliate to onAffiliateClicked.
          int adType = offerPartner.getType();
          if (adType > 0) {
            mListener.onPartnerClicked(adType);
          } else {
            mListener.onAffiliateClicked(offerPartner.getAffiliate());
          }
        }
        break;
      case R.id.vip_container:
        if (object instanceof OfferVip) {
          mListener.onVipClicked();
        }
        break;
      case R.id.offer_ad_container:
        if (object instanceof OfferAdTall) {
          mListener.onOfferAdClicked(((OfferAdTall) object).getAd());
        }
        break;
      case R.id.offer_ad_options:
        if (object instanceof OfferAdTall) {
          // The popup is built on mActivity, the UI context, and anchored on the tapped options
          // view.
          PopupMenu popup = new PopupMenu(mActivity, view);
          popup.inflate(R.menu.menu_offer);
          popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              int id = item.getItemId();
              if (id == R.id.skip_ad) {
                mListener.onSkipAd((OfferAdTall) object);
              }
              // Returning false leaves the menu event unconsumed; skipping is left entirely to the
              // listener, which receives the row object.
              return false;
            }
          });
          popup.show();
        }
        break;
    }
  }

  /**
   * Only the misc card's timers are paused; the reference is kept so a later rebuild reuses the
   * card.
   */
  public void pause() {
    if (mOfferMisc != null) {
      mOfferMisc.stopTimers();
    }
  }

  /**
   * Discards the misc card so that the next rebuild creates a new one; this method does not
   * trigger a rebuild itself.
   */
  public void refreshMisc() {
    if (mOfferMisc != null) {
      mOfferMisc.stopTimers();
      mOfferMisc = null;
    }
  }

  /**
   * Setting mIsUpdateOffers and clearing mDisplayedOffers forces the rebuild to take a new
   * snapshot of these ads rather than reuse the previous one.
   */
  public void updateItems(AdsResponse adsResponse, ProfileResponse profile, NoticeResponse notice) {
    mResponse = adsResponse;
    mProfileResponse = profile;
    mNoticeResponse = notice;
    mIsUpdateOffers = true;
    mDisplayedOffers = null;
    updateItems();
  }

  /**
   * Each row object binds itself into the matching sub-holder; spacer rows have no case and stay
   * as inflated.
   */
  @Override
  public void onBindViewHolder(@NonNull OfferViewHolder holder, int position) {
    Object object = getItem(position);
    switch (getItemViewType(position)) {
      case TYPE_HEADER:
        OfferHeader offerHeader = (OfferHeader) object;
        offerHeader.bindView(holder.headerHolder, position);
        break;
      case TYPE_MISC:
        OfferMisc offerMisc = (OfferMisc) object;
        offerMisc.bindView(holder.miscHolder, position);
        break;
      case TYPE_AD:
        OfferAdTall offerAdTall = (OfferAdTall) object;
        offerAdTall.bind(holder.adTallHolder, position);
        break;
      case TYPE_PARTNER:
        OfferPartner offerPartner = (OfferPartner) object;
        offerPartner.bind(holder.partnerHolder, position);
        break;
      case TYPE_VIP:
        OfferVip offerVip = (OfferVip) object;
        offerVip.bind(holder.vipHolder, position);
        break;
      case TYPE_GIGS:
        OfferGigs offerGigs = (OfferGigs) object;
        offerGigs.bind(holder.gigsHolder, position);
        break;
      case TYPE_LOADING:
        OfferLoading offerLoading = (OfferLoading) object;
        offerLoading.bindView(holder.loadingHolder, position);
        break;
      case TYPE_COUNT_DOWN_HEADER:
        OfferHeaderCountDown offerAdHeader = (OfferHeaderCountDown) object;
        offerAdHeader.bindView(holder.headerCountDownHolder, position);
        break;
      case TYPE_GIGS_CAT:
        OfferGigsCategory offerGigsCategory = (OfferGigsCategory) object;
        offerGigsCategory.bindView(holder.gigsCategoryHolder, position);
        break;
      case TYPE_QUEST:
        OfferQuest offerQuest = (OfferQuest) object;
        offerQuest.bind(holder.questHolder, position);
        break;
    }
  }

  @Override
  public OfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // TYPE_HEADER and TYPE_COUNT_DOWN_HEADER both use the history header layout.
    int layoutId = R.layout.layout_history_header;
    if (viewType == TYPE_HEADER) {
      layoutId = R.layout.layout_history_header;
    } else if (viewType == TYPE_MISC) {
      layoutId = R.layout.layout_offer_misc;
    } else if (viewType == TYPE_AD) {
      layoutId = R.layout.layout_offer_ad_tall;
    } else if (viewType == TYPE_PARTNER) {
      layoutId = R.layout.layout_offer_partner;
    } else if (viewType == TYPE_SPACER) {
      layoutId = R.layout.layout_spacer;
    } else if (viewType == TYPE_LOADING) {
      layoutId = R.layout.layout_loading;
    } else if (viewType == TYPE_VIP) {
      layoutId = R.layout.layout_offer_vip_roaming;
    } else if (viewType == TYPE_GIGS) {
      layoutId = R.layout.layout_gigs_task;
    } else if (viewType == TYPE_COUNT_DOWN_HEADER) {
      layoutId = R.layout.layout_history_header;
    } else if (viewType == TYPE_GIGS_CAT) {
      layoutId = R.layout.layout_offer_gigs_cat;
    } else if (viewType == TYPE_QUEST) {
      layoutId = R.layout.layout_offer_quest;
    } else {
      layoutId = 0;
    }

    // The null checks below wire only the sub-holder views that this holder left non-null for the
    // inflated layout.
    View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    OfferViewHolder holder = new OfferViewHolder(view);

    //set clicklistener
    //misc
    if (holder.miscHolder.containerView != null) holder.miscHolder.containerView.setOnClickListener(this);
    // RippleView targets call onClick only when their ripple completes, so the action follows the
    // visual feedback; the container, options, tap and VIP views are registered directly with
    // setOnClickListener.
    if (holder.miscHolder.watchView != null) holder.miscHolder.watchView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
      @Override
      public void onComplete(RippleView rv) {
        onClick(rv);
      }
    });
    if (holder.miscHolder.moocodeView != null) holder.miscHolder.moocodeView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
      @Override
      public void onComplete(RippleView rv) {
        onClick(rv);
      }
    });
    if (holder.miscHolder.spinView != null) holder.miscHolder.spinView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
      @Override
      public void onComplete(RippleView rv) {
        onClick(rv);
      }
    });
    //ad
    if (holder.adTallHolder.container != null) holder.adTallHolder.container.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
      @Override
      public void onComplete(RippleView rv) {
        onClick(rv);
      }
    });
    if (holder.adTallHolder.options != null) holder.adTallHolder.options.setOnClickListener(this);
    //header
    if (holder.headerHolder.tapView != null) holder.headerHolder.tapView.setOnClickListener(this);
    //partner
    if (holder.partnerHolder.container != null) holder.partnerHolder.container.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
      @Override
      public void onComplete(RippleView rv) {
        onClick(rv);
      }
    });
    //vip
    if (holder.vipHolder.container != null) holder.vipHolder.container.setOnClickListener(this);
    //gigs
    if (holder.gigsHolder.container != null) holder.gigsHolder.container.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
      @Override
      public void onComplete(RippleView rv) {
        onClick(rv);
      }
    });
    //gigs category
    if (holder.gigsCategoryHolder.containerView != null) holder.gigsCategoryHolder.containerView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
      @Override
      public void onComplete(RippleView rv) {
        onClick(rv);
      }
    });
    return holder;
  }

  /**
   * Each of these overloads stores one response and rebuilds the whole list from all stored
   * responses, so the responses may arrive in any order; passing null drops that response's rows
   * on the next rebuild.
   */
  public void updateItems(GigsCatResponse[] gigsresponse) {
    mGigsCatResponse = gigsresponse;
    updateItems();
  }

  public void updateItems(GigsLabelCatResponse[] gigsresponse) {
    mGigsLabelCatResposne = gigsresponse;
    updateItems();
  }

  public void updateItems(GigsFeaturedResponse[] gigsresponse) {
    mGigsFeaturedResponse = gigsresponse;
    updateItems();
  }

  public void updateItems(AffiliatesResponse response) {
    mAffiliatesResponse = response;
    updateItems();
  }

  /**
   * Runs the rebuild on the main looper, so callers may be on any thread. The order is fixed: gigs
   * section, misc card, partner section, then the ads section inserted at the top or at the end,
   * then the quest row forced to index 0, and finally a trailing spacer.
   */
  private void updateItems() {
    new Handler(Looper.getMainLooper()).post(() -> {
      mItems.clear();
      // Notifying right after clearing keeps the RecyclerView in step with the now empty list
      // before rows are added again.
      notifyDataSetChanged();
      // Gigs
      if (mGigsCatResponse != null || mGigsLabelCatResposne != null || mGigsFeaturedResponse != null) {
        // create headers for gigs
        if (mGigsCatResponse != null) {
          mGigsOfferHeader = new OfferHeader(TYPE_GIGS);
          mItems.add(mGigsOfferHeader);
        }

        // featured
        if (mGigsFeaturedResponse != null && mGigsFeaturedResponse.length > 0) {
          ArrayList<GigsFeaturedResponse> list = new ArrayList<>(Arrays.asList(mGigsFeaturedResponse));
          List<Object> objects = new ArrayList<>();
          Iterator<GigsFeaturedResponse> iterator = list.iterator();
          while (iterator.hasNext()) {
            GigsFeaturedResponse object = iterator.next();
            objects.add(new OfferGigs(object));
          }
          mItems.addAll(objects);
          mGigsPosition = mItems.size();
        }

        if (mGigsLabelCatResposne != null) {
          // If gigs is empty, and if ads is also empty
          if (mGigsLabelCatResposne.length <= 0 && (mResponse == null || mResponse.ads == null || mResponse.ads.length <= 0)) {
            mItems.add(new OfferHeader(TYPE_GIGS));
            mItems.add(new OfferLoading(OfferAdapter.this, ResourcesUtil.getString(R.string.no_gigs), TYPE_GIGS));
          }
          // if gigs is not empty, add it to display
          else if (mGigsLabelCatResposne.length > 0) {
            GigsLabelCatResponse[] responseGigCategoryLabel = mGigsLabelCatResposne;
            int lengthGigsLabel = responseGigCategoryLabel.length;
            for (int i = 0; i < lengthGigsLabel; i++) {
              GigsLabelCatResponse gigsLabelCatResponse = responseGigCategoryLabel[i];
              ArrayList<GigsCatResponse> list = new ArrayList<>(Arrays.asList(gigsLabelCatResponse.category));
              List<Object> objects = new ArrayList<>();
              for (GigsCatResponse iterator: list) {
                objects.add(new OfferGigsCategory(iterator));
              }
              // For the label keyed "install", usage-stats permission plus a non-empty ad list
              // puts the addAzOffer ad block where that label's header would go, and the install
              // categories still follow it. Any other label gets a header only when it has
              // categories.
              boolean shouldShowOnboarding = Utils.checkUsageStatsPermission(mContext) && gigsLabelCatResponse.key.equals("install") &&
                  mResponse != null && mResponse.ads != null && mResponse.ads.length > 0;
              if (shouldShowOnboarding) {
                addAzOffer();
              }
              else if (list.size() > 0) {
                mItems.add(new OfferHeader(mContext, 11, gigsLabelCatResponse.label));
              }
              if (objects.size() > 0) {
                mItems.addAll(objects);
              }
              else {
                // A label with no categories shows an empty-ads notice only when an ads response
                // exists and its ads array is empty; an empty label with 3 ads adds nothing.
                if (mResponse != null) {
                  if (null != mResponse.ads && (mResponse.ads.length == 0)) {
                    mItems.add(new OfferHeader(5));
                    // The notices are tried in order. VIP comes first when on VPN, no_offer is
                    // false and the decrypted click count has reached its decrypted limit (for
                    // example 5 of 5). Next is the VPN-not-allowed message when ads_reason says
                    // so, then the reset-device message when the user has installs and
                    // checkNoOfferResetDuration is true. Otherwise the plain no-ads message is
                    // shown.
                    if (Utils.getSecurityStatus().equals("vpn") && !mResponse.no_offer &&
                        mProfileResponse != null && mProfileResponse.profile != null &&
                        mProfileResponse.profile.current_vpn_click != null && mProfileResponse.profile.max_vpn_click != null &&
                        Integer.parseInt(Utils.decrypt(mProfileResponse.profile.current_vpn_click)) >= Integer.parseInt(Utils.decrypt(mProfileResponse.profile.max_vpn_click))) {
                      mItems.add(new OfferVip(mProfileResponse));
                    }
                    else if (mResponse != null && mResponse.ads_reason != null && !mResponse.ads_reason.isEmpty() && mResponse.ads_reason.contains("not allow vpn")) {
                      mItems.add(new OfferLoading(OfferAdapter.this, ResourcesUtil.getString(R.string.no_offer_not_allowed_vpn), 0));
                    }
                    else if (mProfileResponse != null && mProfileResponse.profile != null && mProfileResponse.profile.stats != null && mProfileResponse.profile.stats.installs > 0 && checkNoOfferResetDuration()) {
                      mItems.add(new OfferLoading(OfferAdapter.this, ResourcesUtil.getString(R.string.no_offer_reset_device), TYPE_NATIVE_AD));
                    }
                    else {
                      // no offers: store a timestamp if none is stored yet
                      int timeStampNoOffer = mPref.getInt(PREF_NO_OFFER_RESET_DEVICE_TIMESTAMP, 0);
                      if (timeStampNoOffer == 0) {
                        mPref.putInt(PREF_NO_OFFER_RESET_DEVICE_TIMESTAMP, Utils.getCurrentTimeSeconds());
                      }
                      mItems.add(new OfferLoading(OfferAdapter.this, ResourcesUtil.getString(R.string.no_ads), TYPE_NATIVE_AD));
                    }
                  }
                }
              }
            }
            // Only an empty install category: add the no-gigs header and notice
            if (mGigsLabelCatResposne != null && mGigsLabelCatResposne.length == 1 && mGigsLabelCatResposne[0].key.equals("install") && mGigsLabelCatResposne[0].category.length == 0) {
              mItems.add(new OfferHeader(TYPE_GIGS));
              mItems.add(new OfferLoading(OfferAdapter.this, ResourcesUtil.getString(R.string.no_gigs), TYPE_GIGS));
            }
          } else {
            addAzOffer();
          }
        }

        // Category rows follow the label-based rows: the whole array is copied into
        // mDisplayedGigsCat and each entry becomes an OfferGigsCategory, while an empty array
        // shows a no-gigs notice instead.
        if (mGigsCatResponse != null) {
          if (mGigsCatResponse.length > 0) {
            mDisplayedGigsCat = new ArrayList<>(Arrays.asList(mGigsCatResponse));
            List<GigsCatResponse> list = mDisplayedGigsCat;
            List<Object> objects = new ArrayList<>();
            Iterator<GigsCatResponse> iterator = list.iterator();
            while (iterator.hasNext()) {
              GigsCatResponse object = iterator.next();
              objects.add(new OfferGigsCategory(object));
            }
            mItems.addAll(objects);
          }
          else {
            mItems.add(new OfferLoading(OfferAdapter.this, ResourcesUtil.getString(R.string.no_gigs), TYPE_GIGS));
          }
        }
      }

      // The misc card and the partner section both need the notice and profile responses. The misc
      // card appears when any of its three features is enabled, under a header built with
      // TYPE_SPACER.
      if ((mNoticeResponse != null) && (mProfileResponse != null)) {
        if (mNoticeResponse.daily_gem.enable || mNoticeResponse.video.enable || mNoticeResponse.code.enable) {
          mItems.add(new OfferHeader(TYPE_SPACER));
          if (mOfferMisc == null) {
            mOfferMisc = new OfferMisc(mProfileResponse);
          } else {
            mOfferMisc.updateProfile(mProfileResponse);
          }
          mItems.add(mOfferMisc);
        }
        // The partner section opens when any of these three partner flags is on or affiliates
        // exist; the fourth flag adds its row only inside an already open section. Rows follow a
        // fixed order: types 3, 1, 2, 5, then each affiliate.
        if ((mNoticeResponse.trialpay.enable || mNoticeResponse.peanutlab.enable || (mNoticeResponse.adscendmedia != null && mNoticeResponse.adscendmedia.enable)) || ((mAffiliatesResponse != null) && (mAffiliatesResponse.affiliates != null) && (mAffiliatesResponse.affiliates.length > 0))) {
          mItems.add(new OfferHeader(TYPE_LOADING));
          if (mNoticeResponse.adscendmedia != null && mNoticeResponse.adscendmedia.enable) {
            mItems.add(new OfferPartner(3));
          }
          if (mNoticeResponse.trialpay.enable) {
            mItems.add(new OfferPartner(1));
          }
          if (mNoticeResponse.peanutlab.enable) {
            mItems.add(new OfferPartner(2));
          }
          if (mNoticeResponse.pollfish.enable) {
            mItems.add(new OfferPartner(5));
          }
          if ((mAffiliatesResponse != null) && (mAffiliatesResponse.affiliates != null) && (mAffiliatesResponse.affiliates.length > 0)) {
            Affiliate[] affiliates = mAffiliatesResponse.affiliates;
            int length = affiliates.length;
            for (int i = 0; i < length; i++) {
              Affiliate affiliate = affiliates[i];
              mItems.add(new OfferPartner(affiliate));
            }
          }
        }
      }

      // This standalone ads section is used only when no label categories were received, because
      // with labels the ads come from addAzOffer; it also needs usage-stats permission and both
      // the profile and the ads responses.
      if (Utils.checkUsageStatsPermission(mContext) && mProfileResponse != null && mResponse != null && mResponse.ads != null && mGigsLabelCatResposne == null) {
        boolean updateInstalledApp = false;
        int position = 0;
        List<Object> tempAds = new ArrayList<>();
        // On builds other than the alternate one, the block goes to the end when no cached package
        // name is installed or no cached response exists; otherwise position stays 0 and the ads
        // go to the top. For example, with two cached names, neither installed, and 8 rows in
        // mItems, tempAds is inserted at index 8.
        if (!Config.isAlternateBuild) {
          NoticeResponse response = NoticeBackend.loadCachedUpdate();
          String installedApp = null;
          if (response != null) {
            String[] packageNames = response.moocash_id;
            int length = packageNames.length;
            for (int i = 0; i < length; i++) {
              String packageName = packageNames[i];
              if (Utils.isPackageInstalled(packageName))
                installedApp = packageName;
            }
          }
          if (installedApp == null)
            updateInstalledApp = true;
        }
        if (updateInstalledApp)
          position = mItems.size();
        // With ads, the countdown header is replaced and the stored no-offer time is cleared, so
        // the reset-device window starts over the next time offers run out.
        if (mResponse.ads.length > 0) {
          if (mOfferAdHeader != null) {
            mOfferAdHeader.cancelTimer();
          }
          mOfferAdHeader = new OfferHeaderCountDown(1);
          tempAds.add(mOfferAdHeader);
          mPref.remove(PREF_NO_OFFER_RESET_DEVICE_TIMESTAMP);

          if (Utils.getSecurityStatus().equals("vpn")) {
            tempAds.add(new OfferVip(mProfileResponse));
          }
          // Ad rows are listed when the decrypted click count is below its limit, when the user is
          // staff, or when not on VPN; otherwise a VPN user sees only the header and the VIP row.
          if (((mProfileResponse.profile.current_vpn_click != null) && (mProfileResponse.profile.max_vpn_click != null) && (Integer.parseInt(Utils.decrypt(mProfileResponse.profile.current_vpn_click)) < Integer.parseInt(Utils.decrypt(mProfileResponse.profile.max_vpn_click)))) || mNoticeResponse.is_staff || !Utils.getSecurityStatus().equals("vpn")) {
            // take a fresh copy of the offers only after an update
            if (mIsUpdateOffers && mDisplayedOffers == null) {
              mDisplayedOffers = new ArrayList<>(Arrays.asList(mResponse.ads));
              mIsUpdateOffers = false;
            }
            List offerItems = new ArrayList();
            // At most six ads are shown: 10 snapshotted ads yield the first 6 OfferAdTall rows, in
            // response order.
            for (Ad ad : mDisplayedOffers) {
              Context context = this.mContext;
              if (context != null)
                offerItems.add(new OfferAdTall(context, ad));
              if (offerItems.size() >= 6) {
                break;
              }
            }
            tempAds.addAll(offerItems);
          }
        } else {
          // Empty ads pick among the same notices, in the same order, as the empty-label case in
          // the gigs section.
          tempAds.add(new OfferHeader(5));
          if (Utils.getSecurityStatus().equals("vpn") && !mResponse.no_offer && mProfileResponse.profile.current_vpn_click != null && mProfileResponse.profile.max_vpn_click != null && Integer.parseInt(Utils.decrypt(mProfileResponse.profile.current_vpn_click)) >= Integer.parseInt(Utils.decrypt(mProfileResponse.profile.max_vpn_click))) {
            tempAds.add(new OfferVip(mProfileResponse));
          } else if (mResponse != null && mResponse.ads_reason != null && !mResponse.ads_reason.isEmpty() && mResponse.ads_reason.contains("not allow vpn")) {
            tempAds.add(new OfferLoading(OfferAdapter.this, ResourcesUtil.getString(R.string.no_offer_not_allowed_vpn), 0));
          } else if (mProfileResponse != null && mProfileResponse.profile.stats != null && mProfileResponse.profile.stats.installs > 0 && checkNoOfferResetDuration()) {
            tempAds.add(new OfferLoading(OfferAdapter.this, ResourcesUtil.getString(R.string.no_offer_reset_device), TYPE_NATIVE_AD));
          } else {
            // no offers: store a timestamp if none is stored yet
            int timeStampNoOffer = mPref.getInt(PREF_NO_OFFER_RESET_DEVICE_TIMESTAMP, 0);
            if (timeStampNoOffer == 0) {
              mPref.putInt(PREF_NO_OFFER_RESET_DEVICE_TIMESTAMP, Utils.getCurrentTimeSeconds());
            }

            tempAds.add(new OfferLoading(OfferAdapter.this, ResourcesUtil.getString(R.string.no_ads), TYPE_NATIVE_AD));
          }
        }
        // Inserting at position keeps the whole block together, whether it lands at index 0 or
        // after every other row.
        mItems.addAll(position, tempAds);
      }

      // A quest row appears only while its end time in seconds is still ahead: with end 1000, now
      // 900 shows it and now 1000 does not. The row is reused across rebuilds and inserted at
      // index 0, above even an ad block placed at the top.
      if (mProfileResponse != null && mProfileResponse.profile != null && mProfileResponse.profile.quest != null) {
        long currentTime = Utils.getCurrentTimeSeconds();
        if ((mProfileResponse.profile.quest.quest_end_time - currentTime) > 0) {
          if (mOfferQuest == null)
            mOfferQuest = new OfferQuest(mProfileResponse);
          else
            mOfferQuest.updateProfile(mProfileResponse);
          mItems.add(0, mOfferQuest);
        }
      }
      // The trailing spacer is added on every rebuild, so a rebuilt list is never empty.
      mItems.add(new OfferSpacer());
      notifyDataSetChanged();
    });
  }

  /**
   * Appends the ad block at the current end of mItems, which inside the label loop is where the
   * install label's header would go. It follows the non-empty branch of the standalone ads
   * section: replace the countdown header, clear the no-offer time, add VIP on VPN, then up to six
   * snapshotted ads under the same click, staff or VPN condition. It reads
   * mProfileResponse.profile and mNoticeResponse directly, so both must be set before it is
   * called.
   */
  private void addAzOffer() {
    if (mOfferAdHeader != null)
      mOfferAdHeader.cancelTimer();
    List<Object> tempAds = new ArrayList<>();

    mOfferAdHeader = new OfferHeaderCountDown(1);
    tempAds.add(mOfferAdHeader);
    mPref.remove(PREF_NO_OFFER_RESET_DEVICE_TIMESTAMP);

    if (Utils.getSecurityStatus().equals("vpn")) {
      tempAds.add(new OfferVip(mProfileResponse));
    }
    if (((mProfileResponse.profile.current_vpn_click != null) && (mProfileResponse.profile.max_vpn_click != null) && (Integer.parseInt(Utils.decrypt(mProfileResponse.profile.current_vpn_click)) < Integer.parseInt(Utils.decrypt(mProfileResponse.profile.max_vpn_click)))) || mNoticeResponse.is_staff || !Utils.getSecurityStatus().equals("vpn")) {
      if (mIsUpdateOffers && mDisplayedOffers == null) {
        mDisplayedOffers = new ArrayList<>(Arrays.asList(mResponse.ads));
        mIsUpdateOffers = false;
      }
      List offerItems = new ArrayList();
      for (Ad ad : mDisplayedOffers) {
        Context context = this.mContext;
        if (context != null)
          offerItems.add(new OfferAdTall(context, ad));
        if (offerItems.size() >= 6) {
          break;
        }
      }
      tempAds.addAll(offerItems);
    }
    mItems.addAll(tempAds);
  }

  /**
   * Callbacks for row actions; all of them are invoked from onClick or from the ad options popup
   * it opens.
   */
  public interface Listener {

    void onWatchClicked();

    void onVipClicked();

    void onMoocodeClicked();

    void onSkipAd(OfferAdTall offerAdTall);

    void onAffiliateClicked(Affiliate affiliate);

    /**
     * settings is AUTO_PAGE or AUTO_VIDEO; enable is true when the tap came from a gig task row
     * and false when it came from a gig category row.
     */
    void onAutoSettingChanged(String settings, boolean enable);

    void onOfferAdClicked(Ad ad);

    void onGigsCategoryClicked(String url);

    void onPartnerClicked(int type);

    /**
     * enabled is true only when the misc card's gem countdown has run out.
     */
    void onSpinClicked(boolean enabled);

    /**
     * Receives the tapped OfferHeader's own type, such as TYPE_GIGS for the gigs header.
     */
    void onHeaderTap(int type);
  }

  /**
   * Returns true only when a no-offer time is stored and more than 345600 seconds have passed
   * since it. With a time stored at T, the result is false at T plus three days and true at T plus
   * five days; with nothing stored (0) it is false. mPref is created here if it is still null.
   */
  private boolean checkNoOfferResetDuration() {
    if (mPref == null) {
      mPref = new SharedPreferencesUtil(mContext);
    }
    int timeStampNoOffer = mPref.getInt(PREF_NO_OFFER_RESET_DEVICE_TIMESTAMP, 0);
    if (timeStampNoOffer > 0) {
      Calendar timeStampCalendar = Utils.toCalendar(timeStampNoOffer);
      // Reset duration: 4 days in seconds
      timeStampCalendar.add(Calendar.SECOND, 345600);
      Calendar currentCalendar = Calendar.getInstance();
      return currentCalendar.after(timeStampCalendar);
    }
    return false;
  }
}
