/*
 * Mutable static settings: a local asset as the start page, two empty URLs, and three ad placement
 * ids.
 */
package helper;

public class AppConfig {
    public static String homeUrl = "file:///android_asset/index.html";
    public static String updateWarnUrl = "";
    public static String updateDialogUrl = "";
    public static String splashAdId = "splash_main";
    public static String rewardAdId = "reward_main";
    public static String interstitialAdId = "interstitial_main";
}
