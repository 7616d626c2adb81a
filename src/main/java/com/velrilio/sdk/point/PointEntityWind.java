/*
 * Builds ad flow points: the constructor sets the common fields, and each string setter then
 * writes one JSON key of the same name; the only getter reads back the bid type a caller set, or
 * null before that.
 */
package com.velrilio.sdk.point;

/**
 * A point of the ad flow (load, ready, show, click, reward, errors, bidding results...). The
 * reporter fills the common fields; callers add their own through the setters.
 */
public class PointEntityWind extends PointEntity {

    /**
     * Unlike the error and tracking points, this constructor is public, so any category and event
     * pair can be built directly.
     */
    public PointEntityWind(String category, String event) {
        super(category, event);
    }

    public String getSdk_operation_bid_type() {
        return get("sdk_operation_bid_type");
    }

    public void setExecution_scene(String value) {
        put("execution_scene", value);
    }

    public void setLoad_model(String value) {
        put("load_model", value);
    }

    /**
     * Counts, prices and flags are all passed as strings, for example "3" for three concurrent
     * loads, and are sent as strings.
     */
    public void setConcurrent_count(String value) {
        put("concurrent_count", value);
    }

    public void setCurrency_coefficient(String value) {
        put("currency_coefficient", value);
    }

    /**
     * The rate and coefficient are stored as given; no conversion of the eCPM happens here.
     */
    public void setExchange_rate(String value) {
        put("exchange_rate", value);
    }

    public void setEcpm(String value) {
        put("ecpm", value);
    }

    public void setSub_category(String value) {
        put("sub_category", value);
    }

    public void setIs_out_sdk(String value) {
        put("is_out_sdk", value);
    }

    public void setScene_id(String value) {
        put("scene_id", value);
    }

    public void setScene_desc(String value) {
        put("scene_desc", value);
    }

    public void setPlatform_trans_id(String value) {
        put("platform_trans_id", value);
    }

    public void setReward_action(String value) {
        put("reward_action", value);
    }

    public void setHb_id(String value) {
        put("hb_id", value);
    }

    /**
     * Passing null to any of these setters removes the field instead of sending an empty value.
     */
    public void setWin_platform(String value) {
        put("win_platform", value);
    }

    public void setHigher_price(String value) {
        put("higher_price", value);
    }

    public void setGroup_id(String value) {
        put("group_id", value);
    }

    public void setRule_id(String value) {
        put("rule_id", value);
    }

    public void setAb_test(String value) {
        put("ab_test", value);
    }

    public void setTraffic_weight(String value) {
        put("traffic_weight", value);
    }

    public void setExperiment_id(String value) {
        put("experiment_id", value);
    }

    public void setSub_experiment_id(String value) {
        put("sub_experiment_id", value);
    }

    public void setTemplate_type(String value) {
        put("template_type", value);
    }

    public void setSdk_operation_bid_type(String value) {
        put("sdk_operation_bid_type", value);
    }

    public void setLoad_count(String value) {
        put("load_count", value);
    }

    public void setLoading_filters(String value) {
        put("loading_filters", value);
    }

    /**
     * Each filter setter writes its own key, so one point can carry several filters at once.
     */
    public void setGdpr_filters(String value) {
        put("gdpr_filters", value);
    }

    public void setInterval_filters(String value) {
        put("interval_filters", value);
    }

    public void setPldempty_filters(String value) {
        put("pldempty_filters", value);
    }

    public void setInit_filters(String value) {
        put("init_filters", value);
    }

    public void setIs_enter_sdk(String value) {
        put("is_enter_sdk", value);
    }

    public void setStrategy_stage(String value) {
        put("strategy_stage", value);
    }

    public void setFeed_cnt(String value) {
        put("feed_cnt", value);
    }

    /**
     * Takes a string, so a custom info map such as the one AdEventReporter holds must be
     * serialized by the caller first.
     */
    public void setCustom_info(String value) {
        put("custom_info", value);
    }

    public void setAd_position_custom_info(String value) {
        put("ad_position_custom_info", value);
    }

    public void setAdapter_version(String value) {
        put("adapter_version", value);
    }

    public void setNetwork_version(String value) {
        put("network_version", value);
    }

    /**
     * call_source and offer_id are free strings; this class puts no rule on their values.
     */
    public void setCall_source(String value) {
        put("call_source", value);
    }

    public void setOffer_id(String value) {
        put("offer_id", value);
    }

    public void setAd_cnt(String value) {
        put("ad_cnt", value);
    }
}
