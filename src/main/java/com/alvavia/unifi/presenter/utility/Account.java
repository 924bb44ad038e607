/*
 * Keeps one SSO account's profile and session, and drives a chain of REST calls through two lazily
 * made RestfulConnection objects, one per host; the replies from both land in onResponse() and
 * onFailure(). A log in keeps the session cookie and reads the profile. getPictureAndControllers()
 * then asks for the picture and for cloud credentials; their arrival triggers a signed controller
 * list request, and the list becomes Controller objects registered with the ControllerManager.
 * Every outcome is reported to the AccountManager by Operation. Cloud requests have to follow
 * CreateCredentials, since the signature needs its keys and region.
 */
package com.alvavia.unifi.presenter.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.alvavia.unifi.presenter.connection.CloudRestfulApi;
import com.alvavia.unifi.presenter.connection.RestfulConnection;
import com.alvavia.unifi.presenter.connection.SsoRestfulApi;
import com.alvavia.unifi.presenter.controller.Controller;
import com.alvavia.unifi.presenter.controller.ControllerType;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.service.AccountManager;
import com.alvavia.unifi.presenter.service.ControllerManager;
import com.alvavia.unifi.presenter.service.MainService;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * An SSO account: logs in to the SSO server (cookie session), reads its user and picture,
 * gets cloud credentials and, with them, the controllers bound to the account.
 * The SSO and cloud hosts are read from the system properties SSO_HOST_PROPERTY and CLOUD_HOST_PROPERTY
 * ("host[:port][/path]").
 */
public class Account implements RestfulConnection.IRestfulUser, RestfulConnection.IRestfulListener {

    private static final String TAG = "Account";

    /**
     * Both properties are read on every request, so setting one changes the host for the next call
     * without a restart.
     */
    public static final String SSO_HOST_PROPERTY = "com.alvavia.unifi.sso.host";
    public static final String CLOUD_HOST_PROPERTY = "com.alvavia.unifi.cloud.host";
    private static final String DEFAULT_SSO_HOST = "sso.ubnt.com";
    /**
     * The cloud default has a path after its host; getCloudHostName() and getCloudPath() split it
     * at the first slash.
     */
    private static final String DEFAULT_CLOUD_HOST = "device-airos.svc.ubnt.com/api/airos/v1/unifi/devices";

    /** Session length asked at log in (as RestfulConnection.ssoLogin asks it), used when the cookie tells none. **/
    private static final long SESSION_TTL = 30L * 24 * 60 * 60 * 1000;
    private static final String CACHE_CONTROL = "no-cache";
    private static final String AWS_ALGORITHM = "AWS4-HMAC-SHA256";
    private static final String AWS_SERVICE = "execute-api";
    /**
     * The header names as the signature lists them, lowercase and sorted; they must match the
     * headers written into the canonical request in getAuthorization().
     */
    private static final String AWS_SIGNED_HEADERS = "host;x-amz-date;x-amz-security-token";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private String mId;
    private String mUsername;
    private String mMail;
    private String mPassword;
    private String mPicture;
    private String mFirstName;
    private String mLastName;
    /** The SSO session cookie. **/
    private String mAccessToken;
    /**
     * The time the session ends, as Utility.getTimeStamp() plus a length in milliseconds;
     * userSelf() logs in again once it has passed.
     */
    private long mExpiredTime;
    private Bitmap mPictureBitmap;
    /**
     * Set true by a successful log in or user read, and false by logout() or a failed log in.
     */
    private boolean mLogin = false;

    /** Cloud credentials. **/
    private String mAccessKeyId;
    private String mSecretKey;
    /**
     * Null until CreateCredentials answers; until then deleteController() skips the cloud request.
     */
    private String mSessionToken;
    private String mRegion;

    /** Controllers bound to the account, and their hardware ids in the cloud. **/
    private final List<Controller> mControllers = Collections.synchronizedList(new ArrayList<Controller>());
    /**
     * Keyed by Controller, so lookups rely on its equals() and hashCode(); a controller added by
     * setupController() gets no entry here.
     */
    private final Map<Controller, String> mHardwareIds = Collections.synchronizedMap(new HashMap<Controller, String>());

    private AccountManager mAccountManager;
    private Context mContext;
    private MainService mMainService;
    private RestfulConnection mSsoConnection;
    private RestfulConnection mCloudConnection;

    /**
     * The cloud server's view of this account: it sends the same session cookie as the SSO side,
     * but to the cloud host.
     */
    private final RestfulConnection.IRestfulUser mCloudUser = new RestfulConnection.IRestfulUser() {
        @Override
        public String getIp() {
            return getCloudHost();
        }

        @Override
        public String getPort() {
            return null;
        }

        @Override
        public String getToken() {
            return null;
        }

        @Override
        public String getAccessToken() {
            return mAccessToken;
        }
    };

    public Account(String id, String username, String password,
                   AccountManager accountManager, Context context, MainService mainService) {
        // Starts with no profile and no session (a null cookie and an expiry of 0), so the first
        // userSelf() logs in.
        this(id, username, null, password, null, null, null, null, 0,
                accountManager, context, mainService);
    }

    public Account(String id, String username, String mail, String password, String picture,
                   String firstName, String lastName, String accessToken, long expiredTime,
                   AccountManager accountManager, Context context, MainService mainService) {
        mId = id;
        mUsername = username;
        mMail = mail;
        mPassword = password;
        mPicture = picture;
        mFirstName = firstName;
        mLastName = lastName;
        mAccessToken = accessToken;
        mExpiredTime = expiredTime;
        mAccountManager = accountManager;
        mContext = context;
        mMainService = mainService;
    }

    public String getId() { return mId; }

    public String getUsername() { return mUsername; }

    public String getMail() { return mMail; }

    public String getPassword() { return mPassword; }

    public String getPicture() { return mPicture; }

    public String getFirstName() { return mFirstName; }

    public String getLastName() { return mLastName; }

    public long getExpiredTime() { return mExpiredTime; }

    public Bitmap getPictureBitmap() { return mPictureBitmap; }

    public boolean isLogin() { return mLogin; }

    public List<Controller> getControllers() {
        // Returns a copy, so callers can iterate without holding the list's lock and without
        // seeing later changes.
        return new ArrayList<>(mControllers);
    }

    // RestfulConnection.IRestfulUser (the SSO server) ---------------------------------------------

    @Override
    public String getIp() {
        return getSsoHost();
    }

    @Override
    public String getPort() {
        return null;
    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public String getAccessToken() {
        return mAccessToken;
    }

    // Operations ----------------------------------------------------------------------------------

    public void login() {
        // The answer arrives in onResponse() as SSOLogin or SSOLoginTwoFARequired, or in
        // onFailure().
        getSsoConnection().ssoLogin(null, mUsername, mPassword);
    }

    public void twoFALogin(String token) {
        // Sends the stored username and password again, together with the second-factor token.
        getSsoConnection().twoFALogin(null, mUsername, mPassword, token);
    }

    /**
     * Reads the user of the kept session; logs in again when the session is over.
     */
    public void userSelf() {
        // For example, a cookie kept with an expiry one second in the past, or no cookie at all,
        // goes to login() instead of reading the user.
        if (mAccessToken == null || mExpiredTime < Utility.getTimeStamp()) {
            login();
            return;
        }
        getSsoConnection().ssoUserSelf(null, mAccessToken);
    }

    /**
     * Drops both connections, which the getters make anew on next use; the cookie and its expiry
     * stay, so a later userSelf() can reuse an unexpired session.
     */
    public void logout() {
        if (mSsoConnection != null) {
            mSsoConnection.destroy();
            mSsoConnection = null;
        }
        if (mCloudConnection != null) {
            mCloudConnection.destroy();
            mCloudConnection = null;
        }
        mLogin = false;
    }

    /**
     * Forgets the controller in the cloud when it is one of the account's.
     */
    public void deleteController(Controller controller) {
        // Nothing is sent for a controller the account does not hold, because remove() then
        // returns false.
        if (controller == null || !mControllers.remove(controller)) {
            return;
        }
        String hardwareId = mHardwareIds.remove(controller);
        // Without a hardware id, which only the cloud list supplies, or without credentials, the
        // controller is dropped locally only.
        if (hardwareId == null || mSessionToken == null) {
            return;
        }
        // One timestamp feeds both the header and the signature, since the signature covers
        // x-amz-date and must match it.
        String amzDate = getAmzDate();
        // The signed payload is this exact JSON, a single deviceId field, so it must be the body
        // that is sent.
        String body = new Gson().toJson(Collections.singletonMap("deviceId", hardwareId));
        getCloudConnection().forgetController(null,
                getAuthorization("POST", "forget", body, amzDate), amzDate, getCloudHostName(),
                mSessionToken, mAccessToken, CACHE_CONTROL, hardwareId);
    }

    /**
     * Logs in to a controller just set up with this account, and keeps it as one of the account's.
     */
    public void setupController(Setup setup) {
        ControllerManager controllerManager = mAccountManager.getControllerManager();
        if (controllerManager == null) {
            return;
        }
        // The controller logs in with the SSO credentials given at setup, as a Cloud controller.
        Controller controller = controllerManager.getController(null, setup.getIp(),
                setup.getControllerName(), setup.getPort(), setup.getSSOUsername(),
                setup.getSSOPassword(), ControllerType.Cloud).mController;
        // contains() keeps the account's list free of duplicates.
        if (!mControllers.contains(controller)) {
            mControllers.add(controller);
        }
        controllerManager.addController(controller);
        // logIn() is called only after the controller is in both the account's list and the
        // manager's list.
        controller.logIn();
    }

    // RestfulConnection.IRestfulListener ----------------------------------------------------------

    @Override
    public void onResponse(RestfulConnection.IRestfulObject object, IConnectionListener.Topic topic, Object message) {
        switch (topic) {
            case SSOLoginTwoFARequired:
                mAccountManager.onResponse(this, AccountManager.Operation.SSOLoginTwoFA);
                break;
            case SSOLogin: {
                // The raw Response is kept because the session cookie is in its headers, not its
                // body.
                Response response = (Response) message;
                // The cookie is kept before the profile, so updateAccount() below stores both.
                keepSession(response);
                setUser((SsoRestfulApi.SsoLoginResponse) response.body());
                mLogin = true;

                // For example, with a current account id "a" and this one "b", switched is true
                // and no picture or controller request starts here; with no current account, or
                // the same id, they start at once.
                Account current = mAccountManager.getCurrentAccount();
                // A switch of the current account reads the user again, with its picture and controllers.
                boolean switched = current != null && current.getId() != null && !current.getId().equals(mId);
                // Made current before the listeners hear of the log in, so they see this account
                // as current.
                mAccountManager.setCurrentAccount(this);
                mAccountManager.onResponse(this, AccountManager.Operation.SSOLogin);
                mAccountManager.updateAccount(this);
                if (!switched) {
                    getPictureAndControllers();
                }
            }
            break;
            case SSOUserSelf:
                // Only the body is read; the kept cookie and expiry are left as they are.
                setUser((SsoRestfulApi.SsoLoginResponse) ((Response) message).body());
                mLogin = true;
                mAccountManager.updateAccount(this);
                mAccountManager.onResponse(this, AccountManager.Operation.SSOUserSelf);
                getPictureAndControllers();
                break;
            case GetPicture:
                // A picture that cannot be decoded leaves mPictureBitmap null, and Picture is
                // still reported as a response.
                mPictureBitmap = BitmapFactory.decodeStream(((ResponseBody) message).byteStream());
                mAccountManager.onResponse(this, AccountManager.Operation.Picture);
                break;
            case CreateCredentials: {
                // The second link of the chain: the credentials are kept, and the controller list
                // is requested at once, signed with them; its answer comes back as ControllerList.
                CloudRestfulApi.CreateCredentialsResponse credentials =
                        (CloudRestfulApi.CreateCredentialsResponse) message;
                mAccessKeyId = credentials.getAccessKeyId();
                mSecretKey = credentials.getSecretKey();
                mSessionToken = credentials.getSessionToken();
                mRegion = credentials.getRegion();
                String amzDate = getAmzDate();
                // A GET sends no body, so the signature hashes the empty string.
                getCloudConnection().controllerList(null,
                        getAuthorization("GET", "list", "", amzDate), amzDate, getCloudHostName(),
                        mSessionToken, mAccessToken, CACHE_CONTROL);
            }
            break;
            case ControllerList:
                // The controllers are made and registered before the manager is told the list
                // arrived.
                setControllers((String) message);
                mAccountManager.onResponse(this, AccountManager.Operation.ControllerList);
                break;
            case ForgetController:
                Log.d(TAG, "onResponse(), controller forgotten, message = " + message);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(RestfulConnection.IRestfulObject object, IConnectionListener.Topic topic, String message) {
        Log.d(TAG, "onFailure(), topic = " + topic + ", message = " + message);
        switch (topic) {
            // LogIn and SSOLogin failures are reported alike, and the session is marked as logged
            // out.
            case LogIn:
            case SSOLogin:
                mLogin = false;
                mAccountManager.onFailure(this, AccountManager.Operation.SSOLogin);
                break;
            case SSOUserSelf:
                // The session is not valid any more: log in again.
                mAccessToken = null;
                // With the cookie already dropped, a retry runs only when a password is stored; a
                // failed retry is handled by the log-in failure case, so this does not loop.
                if (mPassword != null) {
                    login();
                } else {
                    mAccountManager.onFailure(this, AccountManager.Operation.SSOUserSelf);
                }
                break;
            case GetPicture:
                mAccountManager.onFailure(this, AccountManager.Operation.Picture);
                break;
            // Both steps of the controller chain fail as one ControllerList operation.
            case CreateCredentials:
            case ControllerList:
                mAccountManager.onFailure(this, AccountManager.Operation.ControllerList);
                break;
            default:
                break;
        }
    }

    // Tools ---------------------------------------------------------------------------------------

    private RestfulConnection getSsoConnection() {
        if (mSsoConnection == null) {
            // Made on first use and kept until logout(); this account is both its user and its
            // listener.
            mSsoConnection = new RestfulConnection(mMainService, this, this);
        }
        return mSsoConnection;
    }

    private RestfulConnection getCloudConnection() {
        if (mCloudConnection == null) {
            // Uses the same listener as the SSO connection, so cloud replies come to this
            // onResponse() too.
            mCloudConnection = new RestfulConnection(mMainService, mCloudUser, this);
        }
        return mCloudConnection;
    }

    private static String getSsoHost() {
        return System.getProperty(SSO_HOST_PROPERTY, DEFAULT_SSO_HOST);
    }

    private static String getCloudHost() {
        return System.getProperty(CLOUD_HOST_PROPERTY, DEFAULT_CLOUD_HOST);
    }

    /** The host (and port) of the cloud setting, without its path. **/
    private static String getCloudHostName() {
        String cloudHost = getCloudHost();
        // For example, "host:8443/api/v1" gives "host:8443"; a value with no slash is returned
        // whole.
        int slash = cloudHost.indexOf('/');
        return slash < 0 ? cloudHost : cloudHost.substring(0, slash);
    }

    /** The path of a cloud endpoint. **/
    private static String getCloudPath(String endpoint) {
        String cloudHost = getCloudHost();
        int slash = cloudHost.indexOf('/');
        // For example, "host/api/v1" and "list" give "/api/v1/list"; "host" alone gives "/list".
        String path = slash < 0 ? "/" : cloudHost.substring(slash);
        if (!path.endsWith("/")) {
            path += "/";
        }
        return path + endpoint;
    }

    /**
     * Keeps the session cookie that the SSO server sets, and when it ends.
     */
    private void keepSession(Response response) {
        // Takes the first Set-Cookie header whose name=value part is not empty, then stops; with
        // no such header, the old cookie and expiry stay.
        for (String setCookie : response.headers().values("Set-Cookie")) {
            String[] parts = setCookie.split(";");
            if (parts[0].trim().isEmpty()) {
                continue;
            }
            mAccessToken = parts[0].trim();
            // The default length is set first and is replaced when a Max-Age attribute parses.
            mExpiredTime = Utility.getTimeStamp() + SESSION_TTL;
            for (String part : parts) {
                String[] attribute = part.trim().split("=", 2);
                // For example, "sid=x; Max-Age=3600; Path=/" ends the session 3,600,000 ms from
                // now; a Max-Age that is not a number keeps the default.
                if (attribute.length == 2 && attribute[0].equalsIgnoreCase("Max-Age")) {
                    try {
                        mExpiredTime = Utility.getTimeStamp() + Long.parseLong(attribute[1].trim()) * 1000;
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "keepSession(), Max-Age = " + attribute[1]);
                    }
                }
            }
            break;
        }
    }

    private void setUser(SsoRestfulApi.SsoLoginResponse user) {
        // A response without a body leaves the profile as it was.
        if (user == null) {
            return;
        }
        mUsername = user.getUsername();
        mMail = user.getEmail();
        mFirstName = user.getFirstName();
        mLastName = user.getLastName();
        mPicture = user.getPicture();
    }

    private void getPictureAndControllers() {
        // No picture request is made when the profile has no picture address.
        if (mPicture != null && !mPicture.isEmpty()) {
            getSsoConnection().picture(null, mPicture);
        }
        // Starts the credentials request with the session cookie; its reply triggers the
        // controller list in onResponse().
        getCloudConnection().createCredentials(null, mAccessToken, null, null);
    }

    /**
     * Makes the account's controllers from the cloud's controller list.
     */
    private void setControllers(String message) {
        ControllerManager controllerManager = mAccountManager.getControllerManager();
        if (controllerManager == null || message == null) {
            return;
        }
        List<CloudRestfulApi.ControllerListResponse> list;
        try {
            // The message is a JSON array of controllers; malformed JSON is logged and the whole
            // list is ignored.
            list = new Gson().fromJson(message,
                    new TypeToken<List<CloudRestfulApi.ControllerListResponse>>() {}.getType());
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "setControllers(), exception = " + e);
            return;
        }
        if (list == null) {
            return;
        }
        for (CloudRestfulApi.ControllerListResponse item : list) {
            // Entries without a reported state are skipped, since the address, port and name all
            // come from it.
            if (item.getShadow() == null || item.getShadow().getState() == null
                    || item.getShadow().getState().getReported() == null) {
                continue;
            }
            CloudRestfulApi.Reported reported = item.getShadow().getState().getReported();
            // The first reported IP address is used, or else the host name; the port falls back to
            // Controller.DEFAULT_PORT.
            String ip = (reported.getIpAddrs() != null && !reported.getIpAddrs().isEmpty()) ?
                    reported.getIpAddrs().get(0) : reported.getHostname();
            String port = reported.getMgmtPort() != null ? reported.getMgmtPort() : Controller.DEFAULT_PORT;
            // Each controller logs in with the account's own username and password.
            Controller controller = controllerManager.getController(item.getId(), ip, reported.getName(),
                    port, mUsername, mPassword, ControllerType.Cloud).mController;
            if (controller == null) {
                continue;
            }
            controllerManager.addController(controller);
            if (!mControllers.contains(controller)) {
                mControllers.add(controller);
            }
            // The hardware id is what deleteController() later sends to forget the controller.
            mHardwareIds.put(controller, item.getHardwareId());
        }
    }

    private static String getAmzDate() {
        // UTC in the basic ISO 8601 form yyyyMMddTHHmmssZ; its first eight characters are the date
        // stamp of the signature scope.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * The AWS Signature Version 4 of a cloud request, signed with the cloud credentials.
     */
    private String getAuthorization(String method, String endpoint, String payload, String amzDate) {
        try {
            // The scope ties the signature to the date, the region, the service and the fixed
            // aws4_request ending.
            String dateStamp = amzDate.substring(0, 8);
            String scope = dateStamp + "/" + mRegion + "/" + AWS_SERVICE + "/aws4_request";
            // The canonical request lines are: the method, the path, an empty query string, the
            // three headers, a blank line, the signed header list and the payload hash.
            String canonicalRequest = method + "\n"
                    + getCloudPath(endpoint) + "\n"
                    + "\n"
                    + "host:" + getCloudHostName() + "\n"
                    + "x-amz-date:" + amzDate + "\n"
                    + "x-amz-security-token:" + mSessionToken + "\n"
                    + "\n"
                    + AWS_SIGNED_HEADERS + "\n"
                    + hex(sha256(payload));
            String stringToSign = AWS_ALGORITHM + "\n" + amzDate + "\n" + scope + "\n"
                    + hex(sha256(canonicalRequest));
            // The signing key is derived by chaining HMACs over the date, region, service and
            // aws4_request, in that order, starting from "AWS4" plus the secret key.
            byte[] key = hmac(("AWS4" + mSecretKey).getBytes(UTF8), dateStamp);
            key = hmac(key, mRegion);
            key = hmac(key, AWS_SERVICE);
            key = hmac(key, "aws4_request");
            return AWS_ALGORITHM + " Credential=" + mAccessKeyId + "/" + scope
                    + ", SignedHeaders=" + AWS_SIGNED_HEADERS
                    + ", Signature=" + hex(hmac(key, stringToSign));
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "getAuthorization(), exception = " + e);
            // On failure, null is returned and passed on as the authorization value.
            return null;
        }
    }

    private static byte[] sha256(String text) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF8));
    }

    private static byte[] hmac(byte[] key, String text) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(text.getBytes(UTF8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a byte gives two lowercase hex digits, negative values included: -1 gives
            // "ff" and 10 gives "0a".
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
