/*
 * Holds one process-wide table of server addresses keyed by short names. The table is filled from
 * a JSON object and read through one getter per service. Setters are protected, so only code in
 * this package can write them. The branch address is stored first, and the branch server's reply
 * is then merged into the same map. Getters return an empty string, not null, for any key not yet
 * set, so URLs built before the branch reply arrives have no host part. The last reply is also
 * kept, both as an object and as text.
 */
package com.galvano.platform.common.server;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JoypleServer {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleServer.class);

    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_PUSH = "push";
    private static final String KEY_BILL = "bill";
    /**
     * The "sys" key backs getCommonServerUrl, the address of the common load balancer.
     */
    private static final String KEY_COMMON = "sys"; //Common, Loadbalancer
    private static final String KEY_GAME_SERVER = "game_server";
    private static final String KEY_GAME_CDN = "game_cdn";
    private static final String KEY_LOG = "log";
    private static final String KEY_BRANCH = "branch";

    /**
     * Created on the first getInstance call; every later caller gets the same object and the same
     * map.
     */
    private static JoypleServer INSTANCE;
    /**
     * Maps each server key to its address; a later write for the same key replaces the earlier
     * one, and keys outside the KEY_ constants are stored too.
     */
    private Map<String, String> mCachedServerMap = new HashMap<String, String>();
    private JSONObject rawJson;
    private String rawJsonString;

    public static JoypleServer getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new JoypleServer();
        }
        return INSTANCE;
    }

    private JoypleServer() {

    }

    /**
     * Branch 서버 주소를 저장한다
     */
    protected void setBranchUrl(String branchurl) {
    	mCachedServerMap.put(KEY_BRANCH,branchurl);
    }
    
    /**
     * 서버 주소 정보를 일괄적으로 적용하기 위한 함수.
     * @param jsonServer 키별 서버 주소 정보
     * @return 적용 성공 여부
     */
    protected boolean setSevers(JSONObject jsonServer) {
    	if (jsonServer == null) return false;

    	// The raw copies are saved before the parse loop, so they hold the new object even if a
    	// value fails and false is returned.
    	this.rawJson = jsonServer;
    	this.rawJsonString = jsonServer.toString();

        try {
            if (mCachedServerMap == null) {
                mCachedServerMap = new HashMap<String, String>();
            }
            // If getString rejects a value, a JSONException ends the loop; entries copied before
            // that key stay in the map.
            Iterator<String> iterKey = jsonServer.keys();
            while(iterKey.hasNext()) {
                String curKey = iterKey.next();
                String curValue = jsonServer.getString(curKey);
                // Entries are merged, not cleared first: a key missing from a new reply keeps its
                // old value, so the branch address from setBranchUrl survives unless the reply has
                // its own "branch" key.
                mCachedServerMap.put(curKey, curValue);
            }
        } catch (JSONException jsonE) {
            JoypleLogger.d(TAG + "setSevers : Json Parsing Error");

            return false;
        }
        return true;
    }

    /**
     * 계정 서버 주소를 가져온다
     * @return 계정 서버 주소
     */
    public String getAccountServerUrl() {
        return getServerValueByKey(KEY_ACCOUNT);
    }

    /**
     * 컨텐츠 서버 주소를 가져온다
     * @return 컨텐츠 서버 주소
     */
    public String getContentServerUrl() {
        return getServerValueByKey(KEY_CONTENT);
    }

    /**
     * 공통 로드밸런서 서버 주소를 가져온다
     * @return 로드밸런서 주소
     */
    public String getCommonServerUrl() {
        return getServerValueByKey(KEY_COMMON);
    }

    /**
     * 빌링 서버 주소를 가져온다
     * @return 빌링 서버 주소
     */
    public String getBillServerUrl() {
        return getServerValueByKey(KEY_BILL);
    }

    /**
     * 메시지 PUSH 서버 주소를 가져온다
     * @return 메시지 PUSH 서버 주소
     */
    public String getPushServerUrl() {
        return getServerValueByKey(KEY_PUSH);
    }

    /**
     * 게임서버 주소를 가져온다
     * @return 게임서버 주소
     */
    public String getGameServerUrl() {
        return getServerValueByKey(KEY_GAME_SERVER);
    }

    /**
     * 게임CDN 주소를 가져온다
     * @return 게임CDN 주소
     */
    public String getGameCdnServerUrl() {
        return getServerValueByKey(KEY_GAME_CDN);
    }

    /**
     * 로그서버 주소를 가져온다
     * @return 로그서버 주소
     */
    public String getLogServerUrl() {
        return getServerValueByKey(KEY_LOG);
    }

    /**
     * Branch 서버 주소를 가져온다
     * @return Branch 서버 주소
     */
    public String getBranchUrl() {
        return getServerValueByKey(KEY_BRANCH);
    }
    
    private String getServerValueByKey(String key) {
        // The empty default means, for example, that getCommonServerUrl() +
        // "/user/get-google-link-user" gives just the path when "sys" is unset.
        String result = "";
        if (mCachedServerMap.containsKey(key)) {
            result = mCachedServerMap.get(key);
        }
        return result;
    }

    public String getServersJsonString() {
    	return rawJsonString;
    }
    
    /**
     * Returns null when ObjectUtils reports rawJson empty, which includes the case before any
     * setSevers call.
     */
    public JSONObject getServersJson() {
    	if(ObjectUtils.isEmpty(rawJson)) {
    		return null;
    	} 
    	
    	return rawJson;
    }
}
