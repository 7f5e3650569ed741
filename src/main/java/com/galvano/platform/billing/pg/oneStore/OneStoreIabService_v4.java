/*
 * Adapts an in-app billing SDK (IapPlugin) to the IIabService interface. The constructor decrypts
 * the app id and server API version and enables billing only when that version matches the
 * client's. Every public operation first calls startIabService, which needs the RECEIVE_SMS
 * permission and creates one IapPlugin shared by all instances. buyItem sends a payment request
 * and answers its own callback, while requestItemDetails and consume send JSON commands through
 * onestoreSendCommand. Every outcome of a command goes to the static mQueryInventoryListener that
 * the latest requestItemDetails stored, so a command's result depends on which listener was stored
 * last.
 */
package com.galvano.platform.billing.pg.oneStore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.galvano.platform.billing.GoogleExternalPayment;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.JoypleInAppItem;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.billing.pg.oneStore.helper.CommandBuilder;
import com.galvano.platform.billing.pg.oneStore.helper.ConverterFactory;
import com.galvano.platform.billing.pg.oneStore.helper.ParamsBuilder;
import com.galvano.platform.billing.pg.oneStore.pdu.Command;
import com.galvano.platform.billing.pg.oneStore.pdu.Response;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.permission.IPermissionCallback;
import com.galvano.platform.common.permission.JoyplePermissionException;
import com.galvano.platform.common.permission.JoyplePermissionHelper;
import com.galvano.platform.common.permission.PermissionStatus;
import com.galvano.platform.common.permission.RuntimePermissions;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OneStoreIabService_v4 implements IIabService
{
	private static final String TAG = JoypleUtil.GetClassTagName(OneStoreIabService_v4.class);
	private final Activity mActivity;
	private final String mAppId;
	/**
	 * Per-instance flag, while the plugin it guards is static, so one instance can see a plugin
	 * that another instance created.
	 */
	private boolean sInitialized;

	/**
	 * Status code that the SDK's JSON result carries on success, compared as a string against
	 * response.result.code.
	 */
	private final String RESPONSE_SUCCESS_CODE = "0000";
	private IabPurchase paymentPurchase;
	private IabPurchase consumePurchase;
	private int sendPaymentResCode;
	/**
	 * Scratch fields written from SDK callbacks by both the payment path and the command path;
	 * they hold only the most recent value.
	 */
	private int sendCommandResCode;
	private String sendPaymentResMsg;
	private String sendCommandResMsg;
	/**
	 * Set only by a successful request_product_info response and kept afterwards, so later
	 * commands can report this older list.
	 */
	private List<IabSkuDetails> skuDetailsList;
	/**
	 * Static, so the last caller of requestItemDetails gets the result of every later command,
	 * including the one that consume sends.
	 */
	private static JoypleResultCallback<List<IabSkuDetails>> mQueryInventoryListener;
	
	private boolean billingEnable = false; // onestore sdk 검증 결과 선언
	
	private CommandBuilder mBuilder = new CommandBuilder();
	private String mRequestId;
	/**
	 * Product ids that makeCommandRequestParams passes to every command except
	 * request_product_info, which sends only the app id.
	 */
	private String[] mProductIds;
	
	private final String COMMAND_METHOD_REQUEST_PRODUCT_INFO = "request_product_info";
	private final String COMMAND_METHOD_REQUEST_PURCHASE_HISTORY = "request_purchase_history";
	private final String COMMAND_METHOD_CHANGE_PRODUCT_PROPERTIES = "change_product_properties";
	private final String COMMAND_METHOD_CHECK_PURCHASABILITY = "check_purchasability";
	private final String COMMAND_ACTION_CANCEL_SUBSCRIPTION = "cancel_subscription";
	private final String COMMAND_ACTION_SUBTRACT_POINTS = "subtract_points";
	
	/**
	 * Created on the UI thread by startIabService and cleared by stopIabService; a non-null value
	 * is what isIabServiceInitialized reports.
	 */
	private static IapPlugin mIapPlugin = null;
	
    /** 
     * Creates an instance.
     */
	public OneStoreIabService_v4(Activity activity, JSONObject jsonObject, int apiVersion)
	{
		mActivity = activity;
		String appId = jsonObject.optString("appid");
		String serverApiVersion = jsonObject.optString("api_version");
		JoypleLogger.d(TAG + "XORtAppId : " + appId + ", XORtApiVersion : " + serverApiVersion);

		try {
			// Both values are decrypted with the game's client secret; if decryption throws, the
			// exception is only logged and the raw strings are kept.
			appId = CryptoUtil.deCrypt(appId,
					GameInfoManager.GetInstance().GetClientSecret());
			serverApiVersion = CryptoUtil.deCrypt(serverApiVersion, GameInfoManager.GetInstance().GetClientSecret());

		} catch (Exception e) {
			JoypleLogger.d(TAG + "exception: " + e);
		}
		
		JoypleLogger.d(TAG + " decryptTAppId : " + appId + ", decryptApiVersion :" + serverApiVersion + ", clientApiVersion : " + apiVersion);
		
		mAppId = appId;
		// Integer.parseInt throws NumberFormatException when the version string is not a decimal
		// integer, so construction then fails instead of leaving billing off.
		billingEnable = (Integer.parseInt(serverApiVersion) == apiVersion); // api version check
	}

	@Override
	public boolean isIabServiceInitialized() {
		// Checks the shared plugin rather than sInitialized, so it stays true after another
		// instance has started the service.
		JoypleLogger.d(TAG + "isIabServiceInitialized" + " : " + (mIapPlugin != null));

		return mIapPlugin != null;
	}

	@Override
	public void startIabService(final JoypleResultCallback<Void> callback) {
		JoypleLogger.d(TAG + " : startIabService : sInitialized : " + sInitialized);


		// A version mismatch fails with code 3 before any permission prompt or plugin creation.
		if (billingEnable == false) {
			callback.onResult(JoypleResult.getFailResult(3, "API Version data do not match."));
			return;
		}
		// The SMS permission must be granted on every call, even when the plugin already exists,
		// before success is reported.
		JoyplePermissionHelper.RequestPermission(mActivity, "android.permission.RECEIVE_SMS", new IPermissionCallback(){
			@Override
			public void callback(PermissionStatus status, RuntimePermissions[] requestPermissions, JoyplePermissionException exception) {
				if(status == PermissionStatus.USER_ALLOWED) {
					// Plugin creation is skipped once this instance has succeeded, until
					// stopIabService clears the flag.
					if (sInitialized) {
						callback.onResult(JoypleResult.getSuccessResult());
						return;
					}

					// IapPlugin.getPlugin runs on the UI thread, so the callback below fires
					// asynchronously on that thread.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// 인스턴스를 생성한다.
							mIapPlugin = IapPlugin.getPlugin(mActivity, getIabPluginMode());
		                    
		                    JoypleLogger.d(TAG + "startIabService : mIapPlugin : " + mIapPlugin);
		                    
		                    if (mIapPlugin == null) {
		                    	JoypleResult result = JoypleResult.getFailResult(6, "BILLING_RESPONSE_RESULT_ERROR");
		        				callback.onResult(result);
		        				sInitialized = false;
		        				
		                    } else {
		                        // 초기화 성공.
		                    	callback.onResult(JoypleResult.getSuccessResult());
		                        sInitialized = true;
		                    }
						}
					});
				} else {
					// SMS 권한이 거부되었을때, 결제가 실패 처리되도록 한다.
					JoypleLogger.d(TAG + "ONE Store required SMS_PERMISSION. But user denied permission");
					// The failure is reported before the toast, and the toast is posted to the UI
					// thread because this callback may arrive on another thread.
					callback.onResult(JoypleResult.getFailResult(14, "BILLING_RESPONSE_RESULT_RECEIVE_SMS_PERMISSION_DENIED"));
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mActivity, "One Store 결제 서비스를 위해 휴대폰 SMS 수신 권한이 반드시 필요합니다.", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		});
	}
	
	@Override
	public void stopIabService() {

		JoypleLogger.d(TAG + "stopIabService : sInitialized : " + sInitialized);

		// exit() is called before the reference is dropped, and the flag is cleared even when no
		// plugin exists.
		if (mIapPlugin != null) {
			mIapPlugin.exit();
			mIapPlugin = null;
		}

		sInitialized = false;
	}

	@Override
	public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The SDK answers through its request callbacks, so activity results are never consumed
		// here.
		return false;
	}

	@Override
	public void onPause(){

	}

	@Override
	public void onResume(){

	}

	@Override
	public void requestItemDetails(boolean isSubscription, List<String> productIds,final JoypleResultCallback<List<IabSkuDetails>> callback) {
		// Starting the service first lets this method be called cold; a start failure is passed to
		// the caller with its code and message.
		startIabService(new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if (!result.isSuccess()) {
					JoypleLogger.d(TAG + "queryInventoryAsync fail : IabResult :" + result);

					callback.onResult(JoypleResult.getFailResult(result.getErrorCode(), result.getErrorMessage()));
					return;
				}
				
				// Stored before the command is sent, because onestoreSendCommand reports every
				// outcome only through this static listener.
				mQueryInventoryListener = callback;

				JoypleLogger.d(TAG + "queryInventoryAsync success : IabResult :" + result);

				// Copies the list into the array field; an empty list gives an empty array.
				int count = productIds.size();
				mProductIds = new String[count];
				for (int i = 0; i < count; ++i) {
					mProductIds[i] = productIds.get(i);
				}
				JoypleLogger.d(TAG + " queryInventoryAsync success : mProductIds :" + mProductIds);
				
				// Passes an empty action, which only the change_product_properties command uses.
				onestoreSendCommand(COMMAND_METHOD_REQUEST_PRODUCT_INFO, "");
			}
		});
	}

	/**
	 * Reports success with a null inventory, so callers see no earlier purchases.
	 */
	@Override
	public void requestPurchase(final JoypleResultCallback<IabInventory> callback) {
		// 구매 내역은 별도로 조회하지 않고 빈 결과를 전달한다.
		callback.onResult(JoypleResult.getSuccessResult(null));
	}

	@Override
	public void buyItem(final Activity activity, final JoypleInAppItem item, final JSONObject extendInfoJsonObj, final JoypleResultCallback<IabPurchase> callback) {

		JoypleLogger.d(TAG + "buyItem productId =" + item.getProductId());
		JoypleLogger.d(TAG + "buyItem extraData =" + item.getPaymentKey());

		startIabService(new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if (!result.isSuccess()) {
					callback.onResult(JoypleResult.getFailResult(result));
					return;
				}
				
				// The item's payment key is sent as the tid and is also stored in the resulting
				// IabPurchase.
				PaymentParams req = new PaymentParams.Builder(mAppId, item.getProductId())
				.addTid(item.getPaymentKey())
				.build();
				
				// The RequestCallback answers the caller later; the returned id only shows whether
				// the request was issued.
				String requestId = mIapPlugin.sendPaymentRequest(new IapPlugin.RequestCallback() {
						
						@Override
						public void onResponse(final IapResponse responseData) {
							// client side에서 전달 받는 response값이 없는 경우.
							if(responseData == null || responseData.getContentLength() <= 0) {
								JoypleLogger.d(TAG + " launchPurchaseFlow : Unusual error case");
								
								callback.onResult(JoypleResult.getFailResult(-2011, "ONESTORE_UNUSUAL_ERROR_CASE"));
								return;
								
							}
							// A body the converter cannot map to a Response is reported as -2012.
							Response response = ConverterFactory.getConverter().fromJson(responseData.getContentToString());
							
							if (response == null) {
								JoypleLogger.d(TAG + " launchPurchaseFlow : invaild response data");
								callback.onResult(JoypleResult.getFailResult(-2012, "ONESTORE_INVAILD_RESPONSE_DATA"));
								return;
							}
							
							// On success only the first product of the result is used to build the
							// purchase.
							if(response.result.code.equals(RESPONSE_SUCCESS_CODE))
							{	//결제과정 성공
								JoypleLogger.d(TAG + " launchPurchaseFlow : response.result.txid : " + response.result.txid);
								JoypleLogger.d(TAG + " launchPurchaseFlow : response.result.receipt : " + response.result.receipt);
								
								paymentPurchase = new IabPurchase(response.result.product.get(0).kind,
														response.result.product.get(0).id, 
														response.identifier, 
														response.result.txid, 
														response.result.receipt, 
														item.getPaymentKey());

								paymentPurchase.setUserKey(item.getUserKey());
								
								JoypleLogger.d(TAG + " onestoreSendPayment onResponse: sendPaymentResCode : " + sendPaymentResCode);

								callback.onResult(JoypleResult.getSuccessResult(paymentPurchase));
							} 
							else {
								//결제 요청 성공, 수신된 json 결과는 실패로 취급
								JoypleLogger.d(TAG + " launchPurchaseFlow : response.result.code : " + response.result.code);

								// The store code is parsed as an int and passed on, with 9100
								// mapped to 1; for example "9100" gives 1 and "1234" gives 1234.
								sendPaymentResCode = Integer.parseInt(response.result.code);
								sendPaymentResMsg = response.result.message;
								
								// 9100 -> 1로 매핑.
								if(sendPaymentResCode == 9100) {
									sendPaymentResCode = 1;
								}
								callback.onResult(JoypleResult.getFailResult(sendPaymentResCode, sendPaymentResMsg));
							}
						}

						@Override
						public void onError(String identifier, String code, String msg) {
							// client side에서 처리 물리적 오류.
							JoypleLogger.d(TAG + " launchPurchaseFlow onError() identifier:" + identifier + " code:" + code + " msg:" + msg);
							
							// This branch writes sendCommandResCode, the field that the command
							// path also uses.
							sendCommandResCode = Integer.parseInt(code);
							// Codes -1 to -6 are shifted by 2200 and codes below -6 by 2000; codes
							// of 0 or above stay as they are. For example "-3" becomes 2197 and
							// "-10" becomes 1990.
							if ( (-1 >= sendCommandResCode) && (sendCommandResCode > -7) ) { // iap related error codes
								sendCommandResCode = sendCommandResCode + 2200;
							} else if (sendCommandResCode < -6) {
								// iap client library error codes
								sendCommandResCode = sendCommandResCode + 2000;
							}
							
							sendPaymentResMsg = msg;

							// Only shifted values strictly between -2207 and -2000 use
							// sendPaymentResCode; with the shifts above, "-3" (2197) and "-10"
							// (1990) both fall through to -2000 with the SDK's message.
							if ( (sendCommandResCode > -2207) && (sendCommandResCode < -2000) ) {
								callback.onResult(JoypleResult.getFailResult(sendPaymentResCode, sendPaymentResMsg));
							} else {
								callback.onResult(JoypleResult.getFailResult(-2000, sendPaymentResMsg));
							}
						}
					}
					, req);
				
				// send payment request 실행과정 오류 에러 처리.
				if (requestId == null) {
					JoypleLogger.d(TAG + " launchPurchaseFlow Bundle req null");
					// A null request id means the SDK did not issue the request, so the caller
					// gets -2013 here.
					callback.onResult(JoypleResult.getFailResult(-2013, "ONESTORE_REQUEST_FAILED_BUNDLE_NULL"));
					return;
				}
				
				JoypleLogger.d(TAG + " launchPurchaseFlow mRequestId : " + requestId);
				JoypleLogger.d(TAG + "launchPurchaseFlow sendPaymentResCode =" + sendPaymentResCode);
		
			}
		});
		
	}
	
	@Override
	public void consume(final IabPurchase purchase, final JoypleResultCallback<Void> callback) {
		
		startIabService(new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if (!result.isSuccess()) {
					JoypleLogger.d(TAG + " consume fail : IabResult :" + result);

					callback.onResult(result);
					return;
				}
				
				JoypleLogger.d(TAG + " consume success : IabResult :" + result);

				// The command takes its product ids from this field, so this call replaces any ids
				// that requestItemDetails left there.
				mProductIds = new String[1];
				mProductIds[0] = purchase.getProductId();//상품아이디(프로덕션 아이디)
				
				JoypleLogger.d(TAG + " consume success : mProductIds :" + mProductIds);
				
				// Failures of this command go to mQueryInventoryListener, not to this method's
				// callback, and on success the command only records consumePurchase.
				onestoreSendCommand(COMMAND_METHOD_CHANGE_PRODUCT_PROPERTIES, COMMAND_ACTION_SUBTRACT_POINTS);						
				
				// Success is reported right after sending, without waiting for the command's
				// response.
				callback.onResult(JoypleResult.getSuccessResult());
			}
		});

	}

	@Override
	public void getExternalPaymentItems(JoypleResultCallback<List<GoogleExternalPayment>> callback) {
		// External payments are refused with -500; the next method does the same.
		callback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
	}

	@Override
	public void buyItemWithExternalPayment(String productId, String userKey, String developerPayload, JoypleResultCallback<IabPurchase> callback){
		callback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
	}

	private String getIabPluginMode() {
		// The game configuration picks the release or the development plugin mode.
		if(GameInfoManager.GetInstance().IsOneStoreIapRelease()) {
			return "release";
		} else {
			return "development";
		}
	}
	
	private String makePaymentRequestParams(String productId, String productName, String tid, String bpinfo) {		
		// Each key is always written, and a null or empty optional value becomes "".
		ParamsBuilder paramsBuilder = new ParamsBuilder();
		
	    paramsBuilder.put("appid", mAppId)
	            .put("product_id", productId);
	    if (!TextUtils.isEmpty(productName)) {
			paramsBuilder.put("product_name", productName);
	    } else {
	    	paramsBuilder.put("product_name", "");
	    }
	    if (!TextUtils.isEmpty(tid)) {
			paramsBuilder.put("tid", tid);
	    } else {
	    	paramsBuilder.put("tid", "");
	    }
	    if (!TextUtils.isEmpty(bpinfo)) {
			paramsBuilder.put("bpinfo", bpinfo);
	    } else {
	    	paramsBuilder.put("bpinfo", "");
	    }

	    return paramsBuilder.build();
	}
	
	private String makeCommandRequestParams(String method, String action) {		
		String json = null;				
		// Methods are matched by Command's method names; an unmatched method leaves json null, and
		// that null is still sent.
		if (Command.request_product_info.method().equals(method)) {
            json = mBuilder.requestProductInfo(mAppId);
        } else if (Command.request_purchase_history.method().equals(method)) {
            json = mBuilder.requestPurchaseHistory(mAppId, mProductIds);
        } else if (Command.change_product_properties.method().equals(method)) {
            json = mBuilder.changeProductProperties(mAppId, action, mProductIds);
        } else if (Command.check_purchasability.method().equals(method)) {
            json = mBuilder.checkPurchasability(mAppId, mProductIds);
        }
		
		return json;
	}

	//json request
	private void onestoreSendCommand(final String method, final String action)
	{
		// A null plugin fails with -2000 before anything is sent, so the call needs
		// startIabService to have succeeded first.
		String json = makeCommandRequestParams(method, action);	    	   
		JoypleLogger.d(TAG + " onestoreSendCommand : json :" + json);
	    
	    if(mIapPlugin == null) {
	    	// 플러그인 인스턴스가 없으면 기본 오류로 처리.
			mQueryInventoryListener.onResult(JoypleResult.getFailResult(-2000, "ONESTORE_DEFAULT_ERROR(IapPlugin null)"));
			return;
	    }

		// The callback and the checks on the returned Bundle below can both report to the listener
		// for the same request.
		Bundle req = mIapPlugin.sendCommandRequest(json, new IapPlugin.RequestCallback() {
			@Override
			public void onResponse(IapResponse responseData) {
				// client side에서 전달 받는 response값이 없는 경우.
				if(responseData == null || responseData.getContentLength() == 0) {
					JoypleLogger.d(TAG + " launchPurchaseFlow : Unusual error case");
					sendCommandResCode = -2011;
					mQueryInventoryListener.onResult(JoypleResult.getFailResult(sendCommandResCode, "ONESTORE_UNUSUAL_ERROR_CASE"));
					return;	
				}
				// An empty body gives -2011, and a body that cannot be parsed gives -2012.
				Response response = ConverterFactory.getConverter().fromJson(responseData.getContentToString());
				if (response == null) {
					JoypleLogger.d(TAG + " onestoreSendCommand : invaild response data");
					sendCommandResCode = -2012;
					mQueryInventoryListener.onResult(JoypleResult.getFailResult(sendCommandResCode, "ONESTORE_INVAILD_RESPONSE_DATA"));
					return;
				}
				
				if(response.result.code.equals(RESPONSE_SUCCESS_CODE))
				{	
					if (method.equals(COMMAND_METHOD_REQUEST_PRODUCT_INFO)) {
						// The list is rebuilt on each product-info response, so an earlier list is
						// dropped.
						skuDetailsList = new ArrayList<IabSkuDetails>();

						for (Response.Product product : response.result.product) {
							// Keeps only consumable products with validity 0; the price becomes a
							// string and the currency is always "KRW".
							if (product.validity == 0 && "consumable".equals(product.kind)) {
								IabSkuDetails iabSkuDetails = new IabSkuDetails(product.type, 
										product.id, 
										product.name,
										product.kind,
										product.price+"", 
										product.validity, 
										"KRW");

								skuDetailsList.add(iabSkuDetails);
							}
						}

					} else if (method.equals(COMMAND_METHOD_CHANGE_PRODUCT_PROPERTIES)) {
						// Builds the purchase from the first product and returns without notifying
						// the listener, so success of this command reports nothing.
						consumePurchase = new IabPurchase(response.result.product.get(0).kind, response.result.product.get(0).id, "", "", "", "");
						return;
					}
					
					// Reached after product info and for the other methods, which report the last
					// product list held here.
					sendCommandResCode = 1;
					sendCommandResMsg = response.result.message;

					// Null only when no product-info response has succeeded yet on this instance,
					// which gives -2000.
					if (skuDetailsList == null) {
						mQueryInventoryListener.onResult(JoypleResult.getFailResult(-2000, "ONESTORE_DEFAULT_ERROR"));

					} else {
						JoypleLogger.d(TAG + " onestoreSendCommand queryInventoryAsync success : sendCommandResCode :" + sendCommandResCode);
						JoypleLogger.d(TAG + " onestoreSendCommand success json data ::" + responseData.getContentToString());
						mQueryInventoryListener.onResult(JoypleResult.getSuccessResult(skuDetailsList));
					}

				} 
				else {
					// 결제상품 목록 조회 실패, 수신된 json 결과는 실패로 취급
					JoypleLogger.d(TAG + " onestoreSendCommand : response.result.code : " + response.result.code);

					try {
						// A result code that is not numeric falls back to -2000 with a fixed
						// message.
						sendCommandResCode = Integer.parseInt(response.result.code);
						sendCommandResMsg = response.result.message;

					} catch(java.lang.NumberFormatException nfe){
						sendCommandResCode = -2000;
						sendCommandResMsg = "Onestre v4 default error";
					}
					mQueryInventoryListener.onResult(JoypleResult.getFailResult(sendCommandResCode, sendCommandResMsg));
				}	
			}
			
			@Override
			public void onError(String identifier, String code, String msg) {	
				// client side에서 에러가 발생한 경우.  
				JoypleLogger.d(TAG + " onestoreSendCommand : error : onError() identifier:" + identifier + " code:" + code + " msg:" + msg);
				
				// A non-numeric code makes Integer.parseInt throw here.
				sendCommandResCode = Integer.parseInt(code);

				// plugin error codes(-1 ~ -6)
				if ( (-1 >= sendCommandResCode ) & (-7 < sendCommandResCode) ) {
					sendCommandResCode = sendCommandResCode + 2200;
				}
				// iap client library error codes
				else
				{
					sendCommandResCode = sendCommandResCode + 2000;
				}
				sendCommandResMsg = msg;
				
				JoypleResult result;
				// Only shifted codes from -2011 to -2014 get the fixed names; for example "-4011"
				// shifts to -2011. Any other code keeps the SDK's message.
				if (sendCommandResCode == -2011) {
					result = JoypleResult.getFailResult(sendCommandResCode, "ONESTORE_UNUSUAL_ERROR_CASE");
					
				} else if (sendCommandResCode == -2012) {
					result = JoypleResult.getFailResult(sendCommandResCode, "ONESTORE_INVAILD_RESPONSE_DATA");

				} else if (sendCommandResCode == -2013) {
					result = JoypleResult.getFailResult(sendCommandResCode, "ONESTORE_REQUEST_FAILED_BUNDLE_NULL");

				} else if (sendCommandResCode == -2014) {
					result = JoypleResult.getFailResult(sendCommandResCode, "ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL");
					
				} else {
					result = JoypleResult.getFailResult(sendCommandResCode, sendCommandResMsg);
				}
				mQueryInventoryListener.onResult(result);	
			}
		});
		
		
		// A null Bundle means the request was not issued, so the listener gets -2013.
		if(req == null) {
			JoypleLogger.d(TAG + " onestoreSendCommand : req == null");
			sendCommandResCode = -2013;
			mQueryInventoryListener.onResult(JoypleResult.getFailResult(sendCommandResCode, "ONESTORE_REQUEST_FAILED_BUNDLE_NULL"));

			return;
		}
		
		// The SDK returns the request id in the Bundle under "req.id"; a missing or empty id gives
		// -2014, and otherwise the id, rescode and resmsg are only logged.
		String requestId = req.getString("req.id");
		
		if (requestId == null || requestId.length() == 0) {
			JoypleLogger.d(TAG + " onestoreSendCommand : id null");
			sendCommandResCode = -2014;
			mQueryInventoryListener.onResult(JoypleResult.getFailResult(sendCommandResCode, "ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL"));

		} else {
			JoypleLogger.d(TAG + " onestoreSendCommand : mRequestId :" + requestId);
			JoypleLogger.d(TAG + " onestoreSendCommand : resCodeStr :" + req.get("req.rescode"));
			JoypleLogger.d(TAG + " onestoreSendCommand : ResMsg :" + req.getString("req.resmsg"));
		}
		
	}
}
