package com.velrilio.sdk.models;

/**
 * The identity of the waterfall a placement's strategy belongs to, used in error reports.
 */
public class Waterfall {
    public String strategy_id;
    public String rule_id;
    /**
     * All fields are public and unchecked; any of them may be null.
     */
    public StrategyWaterfall strategy_waterfall;

    public static class StrategyWaterfall {
        public int ab_flag;
        public String experiment_id;
        public String sub_experiment_id;
    }
}
