package com.velrilio.sdk.base;

import com.velrilio.sdk.strategy.AdStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the bid-result maps handed to adapters with their win, loss and no-ad notices. The maps
 * are new mutable HashMaps, so callers may add to them.
 */
public class WMBidUtil {
    public static final String ECPM = "ecpm";
    public static final String WIN_ECPM = "win_ecpm";
    public static final String WINNER_ECPM = "winner_ecpm";
    public static final String WINNER_CHANNEL = "winner_channel";
    public static final String WINNER_BIDFLOOR = "winner_bidfloor";
    public static final String AD_TITLE = "ad_title";
    public static final String AD_USERNAME = "ad_username";
    public static final String MATERIAL_TYPE = "material_type";

    /**
     * The info of a winner: its price and channel, the next waterfall entry as waterfall_ecpm and
     * waterfall_channel (0 without one), the best other bid as bidding_ecpm and bidding_channel,
     * and the winner's bid floor when it has one.
     */
    public static Map<String, Object> getWinOriginalBidInfo(AdStrategy win, AdStrategy bidding, AdStrategy next) {
        HashMap<String, Object> info = new HashMap<>();
        if (win != null) {
            info.put(WINNER_ECPM, win.getEcpm());
            info.put(WINNER_CHANNEL, win.getChannelId());
            info.put(ECPM, win.getEcpm());
            // A floor of 0 or less means none, and the key is left out.
            if (win.getBidFloor() > 0) {
                info.put(WINNER_BIDFLOOR, win.getBidFloor());
            }
        }
        // Without a next entry the price is the string "0" while the channel is the integer 0.
        info.put("waterfall_ecpm", next != null ? next.getEcpm() : "0");
        info.put("waterfall_channel", next != null ? next.getChannelId() : 0);
        // Skipped when the best bid is the winner itself, so a winner is never listed as its own
        // competitor.
        if (bidding != null && bidding != win) {
            // The competitor is given by its bid price, not its eCPM.
            info.put("bidding_ecpm", bidding.getBidPrice());
            info.put("bidding_channel", bidding.getChannelId());
        }
        return info;
    }

    /**
     * The info of a loser: its own price, and the winner's price and channel. Without a winner the
     * other losing source, when given, stands in as the reference; otherwise the winner is 0.
     */
    public static Map<String, Object> getLossOriginalBidInfo(AdStrategy win, AdStrategy other, AdStrategy current) {
        HashMap<String, Object> info = new HashMap<>();
        // With no winner the other loser stands in: win null and other at eCPM 12 gives
        // winner_ecpm 12 with loss_reason no_ad.
        AdStrategy reference = win != null ? win : other;
        if (current != null) {
            info.put(ECPM, current.getEcpm());
        }
        info.put(WINNER_ECPM, reference != null ? reference.getEcpm() : "0");
        // The channel is a string here, unlike in the win info.
        info.put(WINNER_CHANNEL, reference != null ? String.valueOf(reference.getChannelId()) : "0");
        info.put("loss_reason", win != null ? "price" : "no_ad");
        return info;
    }

    /**
     * Extra bidding info is not configured in this SDK, so creative details are never added to
     * bid results.
     */
    public static Object getXBiddingInfo() {
        return null;
    }
}
