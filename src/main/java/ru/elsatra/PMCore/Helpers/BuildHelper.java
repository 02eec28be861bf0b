/*
 * Picks the base addresses the SDK talks to from compile-time flags. getServer, getTMSServer and
 * getKabuki each walk the flags in their own fixed order and return the first matching address.
 * Their results are cached in the public static fields Server, TMSServer and kabukiServer when the
 * class initializes. With the flags as set, isProd is the only environment flag that is true, so
 * the production addresses are chosen, and Server also depends on the device's SDK level through
 * isOldSDK. This class never reassigns those cached fields.
 */
package ru.elsatra.PMCore.Helpers;

import android.os.Build;

public class BuildHelper {
    /**
     * Environment switches; more than one may be true, and then each getter's own check order
     * decides, so isBeta plus isProd would give the production API but the beta kabuki and TMS
     * addresses.
     */
    private static final boolean isBeta = false;
    private static final boolean isBo0 = false;
    private static final boolean isBo1 = false;
    private static final boolean isKz0 = false;
    private static final boolean isKz1 = false;
    private static final boolean isMob0 = false;
    private static final boolean isProd = true;
    public static final boolean isStage = false;
    private static final boolean isTestApiMobile = false;
    public static final boolean allowCardReverse = false;
    public static final boolean isSrvDev = false;
    /**
     * Derived from isProd, so it is false in this build; BaseApiManager.checkUpdates honours a TMS
     * address override from PMEngine only when it is true.
     */
    public static final boolean isDev = !isProd;

    /**
     * Read once at class load; on devices below API level 24 the production and beta API choices
     * fall back to their _ipv4 addresses.
     */
    public static final boolean isOldSDK = Build.VERSION.SDK_INT < 24;

    private static String testApiMobileServer = "https://test-api-mobile.service.example/";


    private static String betaServer = "https://beta-api-mobile-v6.service.example/";
    private static String betaServer_ipv4 = "https://beta-api-mobile.service.example/";

    private static String stageServer = "https://stage-api-mobile.service.example/";
    private static String mob0Server = "https://mob-0-api-mobile.service.example/";
    private static String bo0Server = "https://bo-0-api-mobile.service.example/";
    private static String kz0Server = "https://kz-0-api-mobile.service.example/";
    private static String bo1Server = "https://bo-1-api-mobile.service.example/";
    private static String kz1Server = "https://kz-1-api-mobile.service.example/";
    private static String prodServer = "https://api-mobile-v6.service.example/";
    public static String prodServer_ipv4 = "https://api-mobile.service.example/";

    private static String TMSDefaultServer = "https://kz-1-tms.service.example";
    private static String TMSMob0Server = "https://mob-0-tms.service.example";
    private static String TMSBetaServer = "https://beta-tms.service.example";
    private static String TMSProdServer = "https://prod-tms.service.example";
    private static String TMSBo0Server = "https://bo-0-tms.service.example";
    private static String TMSBo1Server = "https://bo-1-tms.service.example";
    private static String TMSKz0Server = "https://kz-0-tms.service.example";
    private static String TMSKz1Server = "https://kz-1-tms.service.example";
    private static String TMSStageServer = "https://stage-tms.service.example";

    private static String TMSTestApiServer = "https://arc-0-tms.service.example";

    private static String kabukiStageServer = "https://stage-kabuki.service.example/";
    private static String kabukiBo0Server = "https://bo-0-kabuki.service.example/";
    private static String kabukiProdServer = "https://kabuki.service.example/";
    private static String kabukiBetaServer = "https://beta-kabuki.service.example/";

    /**
     * Static fields initialise in textual order, so these three calls must stay below every
     * address field they read; moved above them, the getters would see null and cache it.
     */
    public static String kabukiServer = getKabuki();

    public static String Server = getServer();
    public static String TMSServer = getTMSServer();


    /**
     * Only beta, production and Bo0 have their own address here; every other flag, or none, falls
     * through to stage.
     */
    private static String getKabuki() {
        if (isBeta) return kabukiBetaServer;
        else if (isProd) return kabukiProdServer;
        else if (isBo0) return kabukiBo0Server;
        else return kabukiStageServer;
    }

    /**
     * Stage is the fallback when no earlier flag matches; isStage itself is never read here, and
     * production is checked before beta.
     */
    private static String getServer() {
        if (isProd && isOldSDK) return prodServer_ipv4;
        else if (isProd) return prodServer;
        else if (isBeta && isOldSDK) return betaServer_ipv4;
        else if (isBeta) return betaServer;
        else if (isBo0) return bo0Server;
        else if (isBo1) return bo1Server;
        else if (isMob0) return mob0Server;
        else if (isKz0) return kz0Server;
        else if (isKz1) return kz1Server;
        else if (isTestApiMobile) return testApiMobileServer;
        else return stageServer;
    }

    /**
     * Mob0 is checked before beta and production here, unlike getServer; when no flag matches, the
     * default entry holds the same address as the Kz1 one.
     */
    private static String getTMSServer() {
        if (isMob0) return TMSMob0Server;
        else if (isBeta) return TMSBetaServer;
        else if (isProd) return TMSProdServer;
        else if (isBo0) return TMSBo0Server;
        else if (isBo1) return TMSBo1Server;
        else if (isKz0) return TMSKz0Server;
        else if (isKz1) return TMSKz1Server;
        else if (isStage) return TMSStageServer;
        else if (isTestApiMobile) return TMSTestApiServer;
        else return TMSDefaultServer;
    }


}
