package com.ralnoro.ui;

import java.util.Arrays;

/**
 * Command line arguments passed to WeDesign ad Launcher.
 */
public class AdLauncherArgs {
    /***
     * Ad id for ad desired to be checked out.
     */
    private String adId;
    
    /***
     * Order id for ad desired to be checked out.
     */
    private String orderId;
    
    /***
     * URL to WeDesign.
     *
     */
    private String url;
    
    /***
     * If true AdLauncher should be run without any GUI interaction.
     * Reasonable defaults should be applied to remove questions required to proceed.
     */
    private boolean batchMode;

    /***
     * If true AdLauncher will attempt to login using information saved
     * from previous login.  This must be specified in conjunction
     * with the set preference in ad launcher preferences.
     */
    private boolean autoLogin;
    
    /***
     * The action to be performed on the ad.
     */
    private String command;
    
    /***
     * Delivery method id.
     * Required when running with command "export".
     */
    private String deliveryMethod;
    
    /***
     * User id of WeDesign user to place ad with
     * Exactly one of userId, groupId or stationId is required when running with
     * command "route".
     */
    private String userId;
    
    /***
     * Group id of WeDesign user to place ad with
     * Exactly one of userId, groupId or stationId is required when running with
     * command "route".
     */
    private String groupId;
    
    /***
     * Station id of WeDesign user to place ad with
     * Exactly one of userId, groupId or stationId is required when running with
     * command "route".
     */
    private String stationId;
    
    /***
     * URI given with the "-uri" argument.
     */
    private String uri;
    
    /**
     * Every string starts empty, never null, so callers test isEmpty() to see whether an option
     * was given.
     */
    public AdLauncherArgs() {
        adId = "";
        orderId = "";
        url = "";
        batchMode = false; 
        autoLogin = false;
        command = "";
        deliveryMethod = "";
        userId = "";
        groupId = "";
        stationId = "";
        uri = "";
    }
    
    /***
     * Ad id for ad desired to be checked out.
     */
    public String getAdId() {
        return adId;
    }

    /***
     * Order id for ad desired to be checked out.
     */
    public String getOrderId() {
        return orderId;
    }
    
    /***
     * URL to WeDesign.
     */
    public String getURL() {
        return url;
    }
    
    /***
     * If true AdLauncher should be run without any GUI interaction.
     * Reasonable defaults should be applied to remove questions required to proceed.
     */
    public boolean isBatchMode() {
       return batchMode;
    }
    
    /***
     * If true AdLauncher will run in batchMode.
     * If false, AdLauncher will run in regular GUI mode.
     * @param batchMode
     */
    public void setBatchMode(boolean batchMode) {
        this.batchMode = batchMode;
    }
    
    /***
     * The action to be performed on the ad.
     */
    public String getCommand() {
        return command;
    }
    
    /***
     * Delivery method id.
     * Required when running with command "export".
     */
    public String getDeliveryMethod() {
        return deliveryMethod;
    }
    
    /***
     * If true AdLauncher will attempt to login using information saved
     * from previous login.  This must be specified in conjunction
     * with the set preference in ad launcher preferences.
     */
    public boolean isAutoLogin() {
        return autoLogin;
    }
    
    /***
     * User id of WeDesign user to place ad with
     * Exactly one of userId, groupId or stationId is required when running with
     * command "route".
     */
    public String getUserId() {
        return userId;
    }
    
    /***
     * Group id of WeDesign user to place ad with
     * Exactly one of userId, groupId or stationId is required when running with
     * command "route".
     */
    public String getGroupId() {
        return groupId;
    }
    
    /***
     * Station id of WeDesign user to place ad with
     * Exactly one of userId, groupId or stationId is required when running with
     * command "route".
     */
    public String getStationId() {
        return stationId;
    }
    
    /***
     * URI given with the "-uri" argument.
     */
    public String getURI() {
        return uri;
    }
    
     
    /**
     * Unknown tokens are ignored, matching is case-sensitive, and a repeated option keeps its last
     * value. The caller's array is not changed, because the copy is reassigned to the parameter.
     * For {"-adid", "42", "-no-gui"} the copy has 4 elements; adId becomes "42", batchMode true,
     * and the trailing "" matches nothing.
     */
    public void parseArguments(String [] args) {
        // An option that ends the arguments without its value reads an empty one.
        args = Arrays.copyOf(args, args.length + 1);
        // Because of this extra slot, an option given as the final token reads "" instead of
        // running past the array's end.
        args[args.length - 1] = "";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-adid")) {
                // The pre-increment consumes the value so it is not read again as an option. A
                // value starting with "-" is still taken as the value: "-adid -no-gui" sets adId
                // to "-no-gui" and batch mode stays off.
                adId = args[++i];
            } else if (args[i].equals("-orderid")) {
                orderId = args[++i];
            } else if (args[i].equals("-url")) {
                url = args[++i]; 
            } else if (args[i].equals("-no-gui")) {
                // Flags take no value, so nothing is consumed after them.
                batchMode = true;
            } else if (args[i].equals("-command")) {
                command = args[++i];
            } else if (args[i].equals("-autologin")) {
                autoLogin = true;
            } else if (args[i].equals("-deliverymethod")) {
                deliveryMethod = args[++i];
            } else if (args[i].equals("-userid")) {
                userId = args[++i];
            } else if (args[i].equals("-groupid")) {
                groupId = args[++i];
            } else if (args[i].equals("-stationid")) {
                stationId = args[++i];
            } else if (args[i].equals("-uri")) {
                uri = args[++i];
            }
        }
    }
    
}
