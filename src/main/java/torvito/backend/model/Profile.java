/*
 * Holds a user profile as public fields: balances and counters, identity values, nested Quest,
 * Stats and DoubleBonusResponse objects, and flags. The getters only return fields, some under
 * shorter names such as getCredits for u_credits.
 */
package torvito.backend.model;

public class Profile {
    public String share_url;
    /**
     * Many amounts, such as credits, coins and gems, are typed String here, so callers must parse
     * them before doing arithmetic.
     */
    public String u_credits;
    public String charge_credits;
    public String u_redeem_credit;
    public String u_currency;
    public String u_avatar;
    public String u_mail;
    public String share_bid;
    public String gig_url;
    public String fb_coin;
    public String coin_add_image;
    public String coin;
    public String max_vpn_click;
    public String current_vpn_click;
    /**
     * next_vpn_click_reset is an int, while the max and current click counts above are strings.
     */
    public int next_vpn_click_reset;
    public String geo;
    public Quest quest;
    public boolean is_staff;
    public Stats stats;
    public int sid;
    public int uid;
    public String u_name;
    public String invite_code;
    public String invite_url;
    public String coin_image;
    public boolean is_vip;
    public DoubleBonusResponse double_bonus_dialog;
    public boolean intercom;
    public boolean synevik;
    public String claim_gem;
    public boolean upgrade_reward;
    public boolean gig_clutter;
    public String mopub_video_coin;
    public String mopub_coin;
    public String redeem_coin;
    public String aerserv_coin;

    public String invited_coin;
    public String invite_coin;
    public String lifetime_earned;
    public String last_cashout;

    public String default_referrer_coin;
    public boolean redeem_before;
    public String gems;
    public String last_free_gem;
    public String last_spin_time;
    public int videos_watched;
    public int videos_gem;

    public int postback_gem;

    public int referral_gem;
    public int referral_gem_steps;
    public int joined;
    /**
     * Boxed Integer, so it may be null, while the other int counters default to zero.
     */
    public Integer enable_referral_sdk;
    public int gem_reset_duration;

    /**
     * These accessors add no logic; getAvatar returns u_avatar and each of the others returns the
     * field it names.
     */
    public String getAvatar() {
        return u_avatar;
    }

    public String getCredits() {
        return u_credits;
    }

    public String getCharge_credits() {
        return charge_credits;
    }

    public String getRedeemCredit() {
        return u_redeem_credit;
    }

    public String getCurrency() {
        return u_currency;
    }

    public String getShare_url() {
        return share_url;
    }

    public String getU_mail() {
        return u_mail;
    }

    public int getUid() {
        return uid;
    }
}
