/*
 * Holds one maintenance notice, either built from explicit values or parsed from a server JSON
 * object with a "joyple_check" section and an "info" section. Comma-separated strings for bypass
 * user keys and game servers become lists, and isBypassUser checks a user key against the bypass
 * list. Every accessor returns the stored field as is, and nothing changes the fields after
 * construction.
 */
package com.galvano.platform.common.notice.maintenance;

import com.galvano.platform.common.log.JoypleLogger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class MaintenanceInfo {

    private MaintenanceType maintenanceType;
    private List<String> bypassUsers;
    private long startDate;
    private long endDate;
    private int index;

    private String title;
    private String url;
    private String content;
    private int platformCode;
    private List<String> gameServers;
    /**
     * Set only by the JSON constructor; the value constructor leaves it null, so getRawData
     * returns null for such instances.
     */
    private JSONObject rawData;

    public MaintenanceInfo(MaintenanceType maintenanceType, List<String> bypassUsers, long startDate, long endDate, int index, String title, String url, String content, List<String> gameServers, int platformCode) {
        this.maintenanceType = maintenanceType;
        this.bypassUsers = bypassUsers;
        this.startDate = startDate;
        this.endDate = endDate;
        this.index = index;
        this.title = title;
        this.url = url;
        this.content = content;
        this.platformCode = platformCode;
        this.gameServers = gameServers;
    }

    protected MaintenanceInfo(JSONObject rawData)
    {
        this.rawData =rawData;
        try
        {
            JSONObject joypleCheck = this.rawData.getJSONObject("joyple_check");
            // Server flag 1 maps to JoypleMaintenance and 0 to GameMaintenance; any other value
            // yields a null type.
            this.maintenanceType = MaintenanceType.getMaintenanceTypeByServerValue(joypleCheck.getInt("flag"));
            String byPassUser = joypleCheck.getString("bypass_userkey");

            // An empty string, a single space or the literal text "null" all mean no bypass users
            // and give an empty mutable list; otherwise "u1, u2" splits into "u1" and " u2", a
            // fixed-size list whose entries keep their spaces.
            if (byPassUser == null || byPassUser.equals("") || byPassUser.equals(" ") || byPassUser.equals("null"))
            {
                bypassUsers = new LinkedList<String>();
            }
            else
            {
                bypassUsers = Arrays.asList(byPassUser.split(","));
            }

            JSONObject info = this.rawData.getJSONObject("info");
            this.index = info.getInt("idx");
            this.title = info.getString("title");
            this.content = info.getString("content");
            this.url = info.getString("url");
            this.platformCode = info.getInt("platform");
            String gameServer = info.getString("gserver");

            // Same rule as the bypass list: the blank markers give an empty list, anything else is
            // split on commas without trimming.
            if (gameServer == null || gameServer.equals("") || gameServer.equals(" ") || gameServer.equals("null")) {
                gameServers = new LinkedList<String>();
            }
            else {
                gameServers = Arrays.asList(gameServer.split(","));
            }


            // Start and end are epoch seconds, as the manager multiplies them by 1000 before
            // formatting.
            this.startDate = info.getLong("start_date");
            this.endDate = info.getLong("end_date");

        }
        catch (Exception e)
        {
            // A missing key or wrong type stops parsing at that point: fields read before it keep
            // their values, the rest stay null or zero, and the object is still created.
            JoypleLogger.e(e.getCause() != null ? e.getCause().toString() : e.toString());
        }
    }

    public MaintenanceType getMaintenanceType() {
        return maintenanceType;
    }
    public List<String> getBypassUsers() {
        return bypassUsers;
    }

    /**
     * Matches when a trimmed entry equals userKey, so entry " a123" matches key "a123" but not
     * key "12".
     */
    public boolean isBypassUser(String userKey)
    {
        for(String bypassUser : bypassUsers)
        {
            if(bypassUser.trim().equals(userKey))
            {
                return true;
            }
        }
        return false;
    }

    public long getStartDate() {
        return startDate;
    }
    public long getEndDate() {
        return endDate;
    }

    public int getIndex() {
        return index;
    }
    public String getTitle() {
        return title;
    }
    public String getUrl() {
        return url;
    }
    public String getContent() {
        return content;
    }
    public List<String> getGameServers() {
        return gameServers;
    }
    public int getPlatformCode() {
        return platformCode;
    }
    public JSONObject getRawData()
    {
        return rawData;
    }

}
