package com.galteren.android.core.account;

import android.app.Activity;
import android.content.Context;
import android.util.TimingLogger;

import com.galteren.android.core.constants.Constants;
import com.galteren.android.core.data.Content;
import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.models.ModelHelper;
import com.galteren.android.core.data.models.Models;
import com.galteren.android.core.facebook.FacebookUtils;
import com.galteren.android.core.server.OAuth;
import com.galteren.android.core.server.ReportService;
import com.galteren.android.core.util.Config;
import com.galteren.android.core.util.DeviceInfoHelper;
import com.galteren.android.core.util.PayWallUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles account APIs that can be called by the SDK user.
 * This class pulls from the various modules, listed below, that contain more generic API's.
 *
 * <UL>
 *   <Li>com.galteren.android.core.server.OAuth</Li>
 * </UL>
 *
 *
 * Example usage:
 *
 * <pre>
 *        Account anonymousUser = AccountAccess.getDefaultAccount(getApplicationContext());
 * </pre>
 *
 */
public class AccountAccess {

  private static Models.Account account;
  private static String  lastMessage;

  /**
   * This will attempt to authenticate against EC using the stored credentials.
   */
  public static void loginPing(Context c) {
    try {
      OAuth.loginPing(c);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Using oauth, validate and login a user using the passed in details.
   *
   * Example usage:
   *
   * <pre>
   *        Account account = AccountAccess.login(this.getApplicationContext(),
   *                 email,     // User email
   *                 password); // User password
   *
   *        if (account == null) {
   *          String lastMessage = AccountAccess.getLastMessage(); // To see details on error response.
   *        }
   * </pre>
   *
   * #NOTE username and password might be null for default account.
   *
   * @param context - android application context
   * @param username - email address to attempt to authenticate with
   * @param password - password to attempt to authenticate with
   * @return The account object for the user that was logged in, or null on failure.
   */
  public static Models.Account login(Context context, String username, String password) {
    Preferences pref = new Preferences(context);
    // These preferences are written before authentication, so they keep the new email and password
    // even when the login below fails.
    pref.setUserEncryptedPassword(password);
    pref.setPartnerId(Config.getPartnerID(context));
    pref.setUserEmail(username);
    lastMessage = null;
    // The cached account short-circuits the whole method: if it is already set, it is returned as
    // is, whatever username is passed.
    if (account == null) {
      account = getCurrentAccount(context);
      // A stored account plus a stored access token counts as logged in, and no server call is
      // made.
      if (account != null && isAccessTokenExists(context)) {
        return account;
      }
      else if (account != null && !isAccessTokenExists(context)) {
        // A stored account without a token is kept only if its email matches this login; otherwise
        // progress is reset and the row is deleted.
        account = getCurrentAccountOrNull(context, account, username);
      }
      try {
        JSONObject jsonAcct = OAuth.authenticateAccount(context, username, password, true);
        // When both credentials are null, the server response is ignored and a default account is
        // stored instead.
        if (username == null && password == null) {
          account = ModelHelper.buildDefaultAccount();
        } else {
          account = ModelHelper.buildAccount(jsonAcct);
        }
        // The old row is deleted before the insert so the table holds at most one account, which
        // getCurrentAccount relies on by reading the first row.
        deleteAccount(context);
        getDB(context).insert(account);
        pref.setUserLoggedIn(true);
        pref.setLoginType(Constants.LoginType.GALTEREN);
      }
      catch (Exception e) {
        e.printStackTrace();
        lastMessage = e.getMessage();
        // Clearing the cache on failure means the next call retries authentication instead of
        // returning a stale account.
        account = null;
      }
    }
    return account;
  }

  /**
   * Anonymous login to get an anonymous user token.
   */
  protected static Models.Account loginAnonymous(Context context) {
    lastMessage = null;
    if (account == null) {
      account = getCurrentAccount(context);
      if (account != null && isAccessTokenExists(context)) {
        return account;
      }
      if (account != null && !isAccessTokenExists(context)) {
        account = getCurrentAccountOrNull(context, account, null);
      }
      try {
        OAuth.authenticateAnonymousAccount(context);
        account = ModelHelper.buildDefaultAccount();
        deleteAccount(context);
        getDB(context).insert(account);
        Preferences prefs = new Preferences(context);
        prefs.setUserLoggedIn(true);
        prefs.setLoginType(Constants.LoginType.ANONYMOUS);
      }
      catch (Exception e) {
        e.printStackTrace();
        lastMessage = e.getMessage();
        account = null;
      }
    }
    return account;
  }

  /**
   * Authenticates the facebook user and login the user to EC stystem
   *
   * @param context activity context
   *
   * @return Account,Successful authentication
   *         null,Failure
   */
  public static Models.Account loginUsingFacebook(Context context, String facebookVerifier, String facebookId) {
    // This local shadows the static field. The static cache is only replaced on success, and a
    // null response deletes the stored row without touching the cache.
    Models.Account account = null;
    lastMessage = null;
    try {
      JSONObject jsonAcct = OAuth.loginUsingFacebookV2(context, facebookVerifier, facebookId);
      if (jsonAcct == null) {
        deleteAccount(context);
      } else {
        AccountAccess.account = ModelHelper.buildAccount(jsonAcct);
        deleteAccount(context);
        getDB(context).insert(AccountAccess.account);
        Preferences pref = new Preferences(context);
        pref.setUserLoggedIn(true);
        pref.setLoginType(Constants.LoginType.FACEBOOK);
        account = AccountAccess.account;
      }
    } catch (Exception myException) {
      myException.printStackTrace();
      lastMessage = myException.getMessage();
      deleteAccount(context);
    }
    return account;
  }

  /**
   * Register a new user using the passed in values.
   *
   * This will only be called when the user needs to be registered.
   *
   * Example usage:
   *
   * <pre>
   *       String name = nameField.getText().toString();
   *       String email = emailField.getText().toString();
   *       String password = passwordField.getText().toString();
   *
   *       Account account = AccountAccess.registerNewAccount(this.getApplicationContext(),
   *                                      name,
   *                                      email,
   *                                      password,
   *                                      <b>false</b>,
   *                                      oauth_consumer_key,
   *                                      oauth_consumer_secret,
   *                                      partner_id);
   * </pre>
   *
   * @param context - android application context
   * @param name - full name of user
   * @param email - email address to attempt to register
   * @param password - password to attempt to set
   * @param isTeacher - true if account is a teacher, false for normal user
   * @param oAuthConsumerKey - OAuth key
   * @param oAuthConsumerSecret - OAuth secret
   * @param partnerId - Partner id assigned to the account
   * @return the registered account, or null if registration failed
   */
  public static Models.Account registerNewAccount(Context context,
      String name,
      String email,
      String password,
      boolean isTeacher,
      String oAuthConsumerKey,
      String oAuthConsumerSecret,
      String partnerId) {
    try {

      TimingLogger logger = new TimingLogger("TIMING", "Register New Account");
      logger.addSplit("Before  Authenticate Account");

      // The identity id is removed and an anonymous token is obtained first, so the registration
      // request below has a token to be sent with.
      OAuth.removeIdentityId(context);

      OAuth.authenticateAccount(context, null, null, true);
      logger.addSplit("After  Authenticate Account");
      // The cache holds a default account from here on. If registration returns null, the cache
      // stays at this default.
      account = ModelHelper.buildDefaultAccount();
      DeviceInfoHelper deviceInfoHelper = new DeviceInfoHelper();
      String deviceId = deviceInfoHelper.getDeviceUUID(context);
      String phoneNumber = deviceInfoHelper.getSimNumber(context);

      Map<String, String> parameterMap = new HashMap<String, String>();

      parameterMap.put("name", name);
      parameterMap.put("email", email);
      parameterMap.put("password", password);
      parameterMap.put("isTeacher", String.valueOf(isTeacher));
      parameterMap.put("nativeLanguage", new Preferences(context).getLanguage());
      parameterMap.put("siteLanguage", Config.getSiteLanguage(context));
      parameterMap.put("partnerID", "" + Config.getPartnerID(context));
      parameterMap.put("permissions", "1");

      // The device id is sent only when non-empty, and the phone number only when non-null.
      if (deviceId.length() > 0)
      {
        parameterMap.put("deviceID", deviceId);
      }
      if (phoneNumber != null)
      {
        parameterMap.put("phone", phoneNumber);
      }
      logger.addSplit("Before Authenticate Register Account");
      JSONObject accountObj = OAuth.authenticateRegisterAccount(context, parameterMap);
      Models.Account registeredAccount;
      if (accountObj == null) {
        deleteAccount(context);
        registeredAccount = null;
      } else {
        logger.addSplit("After  Authenticate Register Account");
        // While registering new account remove earlier user's account if its logged in
        if (getCurrentAccount(context) != null) {
          deleteAccount(context);
        }
        account = ModelHelper.buildAccount(accountObj);
        getDB(context).insert(account);
        logger.addSplit("After account insert");
        logger.dumpToLog();
        registeredAccount = account;
      }
      return registeredAccount;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Unlike the other entry points, failures here propagate as IllegalStateException rather
      // than returning null.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Resets password of user account with the specified  email
   * Note*** it will invalidate current account in DB.
   *
   * @param context
   * @param email
   * @param oAuthConsumerKey
   * @param oAuthConsumerSecret
   * @param partnerId
   * @return true if the password reset was successful
   */
  public static boolean resetPassword(Context context, String email, String oAuthConsumerKey,
      String oAuthConsumerSecret, String partnerId) {
    boolean resetSuccessful = false;
    lastMessage = null;

    try {
      // Reset needs an anonymous token first. On success the stored account and the cache are both
      // cleared, so the user must log in again.
      OAuth.authenticateAnonymousAccount(context);
      resetSuccessful = OAuth.resetPassword(context, email);
      if (resetSuccessful) {
        deleteAccount(context);
        account = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
      lastMessage = e.getMessage();
    }
    return resetSuccessful;
  }

  /**
   * Reauthenticate the user if the session had expired or invalid.
   *
   *
   * @param context
   *          - android application context
   * @return account - account object of user login or null if login fail
   *
   *         #Note must be called on separate thread
   */
  public static Models.Account reAuthenticateAccount(Context context) {
    Preferences preference = new Preferences(context);
    JSONObject jsonAcct;
    Models.Account account = null;

    try {
      // Any exception in this switch, including the AuthenticationException from the default case,
      // is caught below and results in null.
      switch (preference.getLoginType()) {

        case GALTEREN:
          account = getCurrentAccount(context);
          jsonAcct = null;
          if (account != null) {
            // The stored password is sent again together with the stored account's email. If there
            // is no stored account, no request is made and null is returned.
            jsonAcct = OAuth.authenticateAccount(context, account.getEmail(), preference.getUserDecryptedPassword(), true);
          }

          if (jsonAcct == null) {
            account = null;
          }
          break;
        case FACEBOOK:
          String facebookToken = preference.getFbAccessToken();
          String facebookId = preference.getFbUserId();
          // This call resets the static cache and obtains an anonymous token, and the Facebook
          // login only proceeds if that succeeds.
          account = getAnonymousAccountForAccessToken(context);
          if (account != null) {
            account = loginUsingFacebook(context, facebookToken, facebookId);
          }
          break;
        case ANONYMOUS:
          // An anonymous login carries no account object: a failure throws, success gets the
          // default account.
          OAuth.authenticateAnonymousAccount(context);
          account = ModelHelper.buildDefaultAccount();
          break;
        default:
          throw new AuthenticationException("Cannot Re-authenticate");
      }
    } catch (Exception e) {
      e.printStackTrace();
      account = null;
    }
    return account;
  }

  /**
   * Gets the assessment band for the user
   *
   * @return assessment band
   */
  public static int getAssessmentBand(Context ctx) {
    try {
      return ReportService.getAssessment(ctx).getInt("wordFrequencyBand");
    } catch (AuthenticationException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // -1 signals that the band could not be read because of an authentication or JSON error.
    return -1;
  }

  @Deprecated
  public static Models.Account getDefaultAccount(Context c, String oAuthConsumerKey, String oAuthConsumerSecret, String partnerId)
  {
    return login(c, null, null);
  }

  /**
   * Attempts to log in as the anonymous user to get an access token.
   *
   * Example usage:
   *
   * <pre>
   *        Account account = AccountAccess.getDefaultAccount(this.getApplicationContext());
   *         if (account == null) { // Something went very wrong to not be able to create even an anonymous user.
   *           String lastMessage = AccountAccess.getLastMessage(); // To see details on error response.
   *         }
   *
   * </pre>
   *
   * @param c - android application context
   * @return account object representing the anonymous user, or null on failure.
   */
  public static Models.Account getDefaultAccount(Context c)
  {
    return loginAnonymous(c);
  }

  /**
   * This will get an access token we can use with server API's where an anonymous user is sufficient.
   *   Calling code should <b>NOT</b> use the returned Account values for anything.
   *
   * @param context - android application context
   * @return account - a default account if successful, null otherwise.
   *                    #WARNING: Calling code should <b>NOT</b> use this account for anything.
   */
  public static Models.Account getAnonymousAccountForAccessToken(Context context) {
    lastMessage = null;
    // The cache is cleared before the attempt, so a failure leaves it null rather than holding an
    // earlier user.
    account = null;
    try {
      OAuth.authenticateAnonymousAccount(context);
      account = ModelHelper.buildDefaultAccount();
    }
    catch (Exception e) {
      e.printStackTrace();
      lastMessage = e.getMessage();
    }
    return account;
  }

  /**
   *
   * Return the resulting error message from the last server API call if any.
   *
   * Example usage:
   *
   * <pre>
   *        Account account = AccountAccess.getDefaultAccount(this.getApplicationContext());
   *         if (account == null) { // Something went very wrong to not be able to create even an anonymous user.
   *           String lastMessage = AccountAccess.getLastMessage(); // To see details on error response.
   *         }
   *
   * </pre>
   *
   * @return An error message String in the event of a failure in any server calls
   *
   */
  public static String getLastMessage() {
    return lastMessage;
  }

  /**
   * Clear the oauth token and arrival id and set current account to null.
   *
   * Example usage:
   *
   * <pre>
   *      AccountAccess.logout(this.getApplicationContext(), true);
   * </pre>
   *
   * @param c
   * @param clearContent - Set to true to clear the content db and preferences.
   */
  public static void logout(Context c, boolean clearContent) {
    // This is local only: no server request is made and the stored account row is not deleted.
    OAuth.clearToken(c);
    OAuth.removeArrivalId(c);
    account = null;
    Preferences prefs = new Preferences(c);
    prefs.setUserLoggedIn(false);
    // Content and settings preferences are wiped only on request, and the login flag is already
    // false at this point.
    if (clearContent) {
      Content.reset(c);
      prefs.resetSettingsPreferences(c);
    }
  }

  /**
   * Log the user out on the server and of Facebook, clear the oauth token and set current account to null.
   *
   * Example usage:
   *
   * <pre>
   *        if (AccountAccess.logout(this.getApplicationContext())) {
   *          // user is now logged out.
   *        }
   * </pre>
   *
   * @param c
   * @return true if logout was successful
   */
  public static boolean logout(Context c) {
    boolean logoutSuccessful = false;
    try {
      logoutSuccessful = OAuth.logoutUserRequest(c);
      if (logoutSuccessful) {
        FacebookUtils facebookUtils = new FacebookUtils();
        // The context must be an Activity. Any other context raises ClassCastException, which the
        // catch below turns into a false result.
        if (facebookUtils.isUserLoggedInToFacebook((Activity) c)) {
          facebookUtils.logoutFromFb(c);
        }
        // Local state is cleared only after the server confirms logout, so a failed request leaves
        // the user logged in locally.
        OAuth.clearToken(c);
        OAuth.removeArrivalId(c);
        account = null;
        Preferences prefs = new Preferences(c);
        prefs.setUserLoggedIn(false);
      }
    } catch (Exception e) {
      e.printStackTrace();
      logoutSuccessful = false;
    }
    return logoutSuccessful;

  }

  /**
   * Checks whether an OAuth access token is stored.
   */
  public static boolean isAccessTokenExists(Context ctx) {
    return OAuth.isAccessTokenExists(ctx);
  }

  private static ReflectionDB getDB(Context context) {
    return ReflectionDB.getInstance(context);
  }

  public static Models.Account getCurrentAccount(Context c) {
    List<Models.Account> accounts = getDB(c).retrieveAll(Models.Account.class);
    // The first row is treated as the current account. Returns null for a null or empty result.
    return (accounts != null && accounts.size() >= 1) ? (accounts.get(0)) : null;
  }

  /**
   * Delete the current given account from the device DB.
   * <p>
   * If for some reason we can't delete the account then we won't throw an exception out.
   * @param c
   */
  private static void deleteAccount(Context c) {
    Models.Account curr = getCurrentAccount(c);
    if (curr != null) {
      try {
        getDB(c).deleteById(curr);
      }
      catch (Exception e) {
        System.out.println("Could not log user out. Perhaps no valid user was logged in.");
      }
    }
  }
  /**
   * If the login email differs from the stored account's email, reset the progress db,
   * delete the stored account and return null; otherwise return the given account.
   */
  private static Models.Account getCurrentAccountOrNull(Context context,Models.Account acct,String username) {
    // A null username matches only a stored account whose email is null. For example, a null
    // username against a stored email counts as a different user, and so does "a@x" against a
    // stored "b@x".
    boolean differentUser = username == null ? acct.getEmail() != null : !username.equals(acct.getEmail());
    if (differentUser) {
      // Progress is reset before the row is deleted so the next user does not inherit the previous
      // user's progress.
      Content.resetProgressDB(context);
      deleteAccount(context);
      acct = null;
    }
    return acct;
  }
  /**
   * Logout the user and delete the account from the device.
   *
   * @param c
   */
  public static void logoutAndDeleteTeacherAccount(Context c) {
    OAuth.removeIdentityId(c);
    // Content is kept, and deleting the row afterwards removes the stored account that logout(c,
    // false) leaves in place.
    logout(c, false);
    deleteAccount(c);
  }

  /**
   * Checks whether current logged in is a teacher account or not. Some server API's requires this check.
   * @param c
   * @return true if the user is a teacher
   */
  public static boolean isTeacherAccount(Context c) {
    Models.Account acct = getCurrentAccount(c);
    // Requires a stored account; with none, this throws a NullPointerException.
    return (acct.isTeacher() == 1);
  }

  public static boolean isPayWallHit(Context context,int dialogId){
    // The paywall is never shown when disabled in config or when the account is activated. Only
    // otherwise does PayWallUtils decide.
    if (Config.getDisablePayWall(context) || isAccountActivated(context))
    {
      return false;
    }

    return PayWallUtils.isPayWallHit(context, dialogId);
  }

  public static boolean isAccountActivated(Context context){
    return new Preferences(context).isAccountActivated();
  }

  public static void  setIsAccountActivated(Context context, boolean isActivated) {
    new Preferences(context).setIsAccountActivated(isActivated);
  }
}
