/*
 * Serves Firebase sign-in actions to other apps through a bound Messenger service, where each
 * request carries the client's id in arg1 and a reply target in replyTo. onCreate starts a
 * dedicated handler thread, and IncomingMessageHandler dispatches each request on it to
 * respondWithToken or respondWithSignOutResult. Both first call failedToInitialize, which sets up
 * Firebase once and caches the signed-in user. Results are wrapped in a parcelable and passed to
 * sendReply, which posts the reply onto the same thread and echoes arg1. onDestroy stops the
 * thread and drops every Firebase reference.
 */
package com.elnonia.library.shared;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elnonia.library.util.AppCheckHelper;
import com.elnonia.library.util.BlingPreferences;
import com.elnonia.library.util.Security;
import com.elnonia.library.util.UnityLog;
import com.elnonia.library.util.Utility;
import com.elnonia.shared.library.util.ThreadDetect;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BlingShareService extends Service {
    /**
     * Request codes a client puts in Message.what; each reply uses the matching response code, so
     * 100 is answered by 200 and 101 by 201.
     */
    public static final int kMESSAGE_REQUEST_CUSTOM_TOKEN = 100;
    public static final int kMESSAGE_RESPONSE_CUSTOM_TOKEN = 200;
    public static final int kMESSAGE_REQUEST_SIGN_OUT = 101;
    public static final int kMESSAGE_RESPONSE_SIGN_OUT = 201;

    /**
     * The Firebase fields stay null until the first request runs failedToInitialize, and onDestroy
     * sets them back to null.
     */
    private FirebaseApp _app;
    private FirebaseAppCheck _appCheck;
    private FirebaseAuth _auth;
    private FirebaseFunctions _functions;
    /**
     * Read once during initialization; a successful sign-out sets it to null, and nothing else
     * here refreshes it.
     */
    private FirebaseUser _currentUser;

    private HandlerThread _handlerThread;
    private IncomingMessageHandler _incomingMessageHandler;
    private Messenger _messenger;

    /**
     * Builds the string map sent to the customAuthToken function. The signature is computed from
     * the six entries and the uid before "sig" is added, so it never covers its own value. The
     * timestamp is wall-clock milliseconds written as decimal text. A NoSuchAlgorithmException
     * from the signature step passes to the caller.
     */
    public static Map<String, String> createCloudFunctionPayload(Context context, String uid) throws NoSuchAlgorithmException {
        Map<String, String> parameters = new HashMap<>();
        // time now in milliseconds since UNIX epoch
        long ms = System.currentTimeMillis();
        parameters.put("platform", "Android");
        parameters.put("bundleid", Utility.getPackageName(context));
        parameters.put("version", Utility.getVersionName(context));
        parameters.put("currenttimeutc", String.valueOf(ms));
        parameters.put("uid", uid);
        parameters.put("context", "share");
        String sig = Security.computeSignature(parameters, uid);
        parameters.put("sig", sig);
        return parameters;
    }

    /**
     * Runs on the looper of the service's handler thread, so requests are processed one at a time
     * and off the main thread.
     */
    public class IncomingMessageHandler extends Handler {
        public IncomingMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // The looper recycles msg once handleMessage returns, while replies are sent later
            // from posted tasks, so the request is copied to keep what, arg1 and replyTo valid
            // until then.
            Message msgCopy = Message.obtain(msg);
            switch (msg.what) {
                case kMESSAGE_REQUEST_CUSTOM_TOKEN:
                    UnityLog.debug("received request for custom token");
                    respondWithToken(msgCopy);
                    break;
                case kMESSAGE_REQUEST_SIGN_OUT:
                    UnityLog.debug("received request to sign out");
                    respondWithSignOutResult(msgCopy);
                    break;
                default:
                    UnityLog.error(String.format(Locale.ENGLISH, "received unrecognized message %d", msgCopy.what));
                    // Codes other than the two requests are only logged; the base Handler does
                    // nothing with them, so the sender gets no reply.
                    super.handleMessage(msgCopy);
                    break;
            }
        }
    }
    /**
     * Returns true when setup is still incomplete. Once every field checked by
     * isFirebaseInitialized is set, later calls return false at once; otherwise each request
     * retries the whole setup. Exceptions are logged rather than thrown, and the result is read
     * from the fields afterwards, so a partial setup still counts as a failure.
     */
    private boolean failedToInitialize() {
        long start = System.nanoTime();
        try {
            if ( isFirebaseInitialized() ) {
                return false;
            }
            UnityLog.debug("initializing firebase app");
            _app = FirebaseApp.initializeApp(getApplicationContext());
            UnityLog.debug("initializing app check");
            _appCheck = AppCheckHelper.initializeAppCheck(getApplicationContext(), _app);
            UnityLog.debug("initializing functions");
            _functions = FirebaseFunctions.getInstance();
            UnityLog.debug("initializing auth");
            _auth = FirebaseAuth.getInstance();
            UnityLog.debug("firebase initialized");
            // The user is captured only here, during the first successful setup.
            _currentUser = _auth.getCurrentUser();
            UnityLog.debug("firebase initialized, have current user? "
                    + ((_currentUser == null) ? "no" : "yes"));
        } catch (Exception ex) {
            UnityLog.error("failed to initialize service: " + ex.getMessage());
        }
        long end = System.nanoTime();
        // Nanoseconds divided by one million give whole milliseconds, truncated: 2,750,000 ns logs
        // as 2 ms.
        long elapsed = (end - start) / 1000000L;
        UnityLog.debug(String.format(Locale.ENGLISH,"BlingShareService initialize total time: %d ms", elapsed));
        return !isFirebaseInitialized();
    }

    private boolean isFirebaseInitialized() {
        // The handler thread and handler are part of the check, so if onCreate could not create
        // them, every request is answered with a failure.
        return (_app != null) && (_auth != null) && (_functions != null) && (_appCheck != null)
                && (_handlerThread != null) && (_incomingMessageHandler != null);
    }

    /**
     * Sends response to the requester under code responseWhat. A null response is logged and
     * dropped, so the requester receives nothing for that id. The reply is built and sent in a
     * task posted to the service's handler thread, and arg1 is copied so the client can pair it
     * with its pending request.
     */
    private void sendReply(final Message msg, final int responseWhat, final Parcelable response) {
        if (ThreadDetect.isUiThread()) {
            UnityLog.error("sendReply called on UI thread!");
        }
        if (response == null) {
            UnityLog.error("cannot send reply with null response data");
            return;
        }

        _incomingMessageHandler.post(() -> {
            UnityLog.debug(String.format(Locale.ENGLISH, "sending reply message %d in response to message %d", responseWhat, msg.what));
            Message reply = Message.obtain(null, responseWhat);
            reply.arg1 = msg.arg1;
            Bundle b = new Bundle();
            reply.setData(b);
            b.putParcelable("response", response);
            try {
                // A missing replyTo makes this throw a NullPointerException, which falls to the
                // general catch; either way the failure is only logged.
                msg.replyTo.send(reply);
            } catch (RemoteException ex) {
                UnityLog.error(String.format(Locale.ENGLISH, "failed to respond: %s", ex.getMessage()));
            } catch (Exception ex) {
                UnityLog.error(String.format(Locale.ENGLISH, "unexpected error sending reply: %s", ex.getMessage()));
            }
            UnityLog.debug(String.format(Locale.ENGLISH, "response to %d sent", msg.what));
        });
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach the service only through this Messenger, which onCreate creates.
        return _messenger.getBinder();
    }

    @Override
    public void onCreate() {
        long start = System.nanoTime();
        UnityLog.debug("BlingShareService created");
        if (_incomingMessageHandler != null) {
            UnityLog.error("incoming message handler already exists!");
        }

        if (_handlerThread != null) {
            UnityLog.error("handler thread already exists!");
        }

        try {
            // A dedicated thread keeps request handling, and the Firebase setup it triggers, off
            // the main thread.
            _handlerThread = new HandlerThread("BlingShareServiceThread");
            _handlerThread.start();
            _incomingMessageHandler = new IncomingMessageHandler(_handlerThread.getLooper());
            _messenger = new Messenger(_incomingMessageHandler);
        } catch (Exception ex) {
            UnityLog.error("failed to initialize service: " + ex.getMessage());
        }

        long end = System.nanoTime();
        long elapsed = (end-start)/1000000L;

        UnityLog.debug(String.format(Locale.ENGLISH,"BlingShareService.onCreate total time: %d ms",elapsed));
    }

    @Override
    public void onDestroy() {
        UnityLog.debug("BlingShareService destroyed");

        if(_incomingMessageHandler != null) {
            // Dropping queued requests and posted replies first means none of them runs against
            // the fields nulled below.
            _incomingMessageHandler.removeCallbacksAndMessages(null);
            _incomingMessageHandler = null;
        }
        if(_handlerThread != null) {
            // quit discards anything still queued, and a reply posted later through a captured
            // handler is not delivered.
            _handlerThread.quit();
            _handlerThread = null;
        }
        // Clearing these makes the next instance of the service go through the full Firebase setup
        // again.
        _functions = null;
        _currentUser = null;
        _auth = null;
        _appCheck = null;
        _app = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only binding is supported; START_NOT_STICKY keeps the system from recreating the service
        // after its process is killed.
        UnityLog.error("BlingShareService onStartCommand called; this service is not meant to be started this way");

        // do not restart this service
        return Service.START_NOT_STICKY;
    }

    /**
     * Signs the cached Firebase user out and answers with one of three results: failed when setup
     * is incomplete or an exception occurs, not signed in when no user is cached, or success
     * carrying the uid.
     */
    public void respondWithSignOutResult(Message msg) {
        String packageName = Utility.getPackageName(getApplicationContext());

        if (failedToInitialize()) {
            UnityLog.error("firebase not initialized, cannot sign out");
            sendReply(msg, kMESSAGE_RESPONSE_SIGN_OUT, SignOutResultParcelable.failed(packageName, "firebase not initialized"));
            return;
        }

        if (_currentUser == null) {
            UnityLog.debug("no current user; do not need to sign out");
            sendReply(msg, kMESSAGE_RESPONSE_SIGN_OUT, SignOutResultParcelable.notSignedIn(packageName));
            return;
        }

        // sign out
        try {
            String uid = _currentUser.getUid();
            // The success reply carries the negation of this: a uid ending in "_L" reports false,
            // any other uid reports true.
            boolean didAnon = uid.endsWith("_L");
            UnityLog.debug("signing out user " + uid);
            // Uses the default FirebaseAuth instance, the same one stored in _auth during setup.
            FirebaseAuth.getInstance().signOut();
            _currentUser = null;
            UnityLog.debug("sign out successful");

            // clear shared sign in from preferences after the remote sign out
            UnityLog.debug("clearing shared sign in details due to remote sign out");
            BlingPreferences prefs = BlingPreferences.create(this);
            // Both keys are removed only after the sign-out call returns, so a throwing sign-out
            // leaves them in place.
            prefs.deleteKey("sharedSignInUid");
            prefs.deleteKey("sharedSignInTs");
            UnityLog.debug("shared sign in details cleared");

            sendReply(msg, kMESSAGE_RESPONSE_SIGN_OUT, SignOutResultParcelable.success(packageName, uid, !didAnon));
        } catch (Exception ex) {
            UnityLog.error(String.format(Locale.ENGLISH, "failed to sign out: %s", ex.getMessage()));
            sendReply(msg, kMESSAGE_RESPONSE_SIGN_OUT, SignOutResultParcelable.failed(packageName, ex.getMessage()));
        }
    }

    /**
     * Asks the customAuthToken cloud function for a token for the cached user and replies with it.
     * The call is asynchronous: this method returns once the call is started, and a listener sends
     * the reply later. Missing setup, a missing user, or an exception while building the request
     * yields an immediate failed reply.
     */
    public void respondWithToken(Message msg) {
        String packageName = Utility.getPackageName(getApplicationContext());

        if (failedToInitialize()) {
            UnityLog.error("firebase not initialized, cannot generate token");
            sendReply(msg, kMESSAGE_RESPONSE_CUSTOM_TOKEN, CustomAuthTokenParcelable.failed(packageName, "firebase not initialized"));
            return;
        }
        
        if(_currentUser == null) {
            UnityLog.error("no current user, cannot generate token");
            sendReply(msg, kMESSAGE_RESPONSE_CUSTOM_TOKEN, CustomAuthTokenParcelable.failed(packageName, "no current user"));
            return;
        }

        try {
            // store the function call time for performance logging
            long ms = System.currentTimeMillis();

            // perform function call to generate auth token...
            String uid = _currentUser.getUid();
            Map<String, String> payload = createCloudFunctionPayload(this, uid);
            // the listeners may run after onDestroy has cleared the field
            Handler handler = _incomingMessageHandler;
            UnityLog.log("calling custom auth token function now ...");
            _functions.getHttpsCallable("customAuthToken")
                    .call(payload)
                    .addOnSuccessListener(result -> {
                        UnityLog.debug(String.format(Locale.ENGLISH, "function call successful in %d ms!", System.currentTimeMillis() - ms));

                        // process the result on the handler thread
                        handler.post(() -> {
                            UnityLog.debug("processing custom auth token result ...");
                            // The copied request keeps replyTo, so this only triggers when the
                            // client sent none.
                            if (msg.replyTo == null) {
                                UnityLog.error("reply messenger lost inside result processor, cannot respond with token");
                                return;
                            }

                            Map<String, Object> data = (Map<String, Object>)result.getData();
                            if (data == null) {
                                UnityLog.error("no data returned from cloud function");
                                sendReply(msg, kMESSAGE_RESPONSE_CUSTOM_TOKEN, CustomAuthTokenParcelable.failed(packageName, "no data returned from cloud function"));
                                return;
                            }

                            // A "token" key takes priority over "error": {"token": "t"} succeeds,
                            // {"token": ""} fails as invalid, {"error": "e"} fails with "e", and a
                            // map with neither key fails as unknown.
                            if (data.containsKey("token")) {
                                String token = (String) data.get("token");
                                if (token != null && !token.isEmpty()) {
                                    UnityLog.log("received custom token from server");
                                    UnityLog.debug("token length: " + token.length());
                                    sendReply(msg, kMESSAGE_RESPONSE_CUSTOM_TOKEN, CustomAuthTokenParcelable.success(packageName, uid, token));
                                } else {
                                    UnityLog.error("token is invalid or not present");
                                    sendReply(msg, kMESSAGE_RESPONSE_CUSTOM_TOKEN, CustomAuthTokenParcelable.failed(packageName, "token is invalid or not present"));
                                }
                                return;
                            } else if (data.containsKey("error")) {
                                UnityLog.error(String.format("cloud function failed: %s", data.get("error")));
                                sendReply(msg, kMESSAGE_RESPONSE_CUSTOM_TOKEN, CustomAuthTokenParcelable.failed(packageName, (String) data.get("error")));
                                return;
                            }
                            UnityLog.error("unknown failure");
                            sendReply(msg, kMESSAGE_RESPONSE_CUSTOM_TOKEN, CustomAuthTokenParcelable.failed(packageName, "unknown failure"));
                        });
                    })
                    .addOnFailureListener(ex -> {
                        // The message is formatted on the listener's thread; only the logging and
                        // the reply move to the handler thread.
                        String error = String.format(Locale.ENGLISH, "failed to generate auth token: %s", ex.getMessage());
                        handler.post( () -> {
                            UnityLog.error(error);
                            sendReply(msg, kMESSAGE_RESPONSE_CUSTOM_TOKEN, CustomAuthTokenParcelable.failed(packageName, error));
                        });
                    });
        } catch (Exception ex) {
            // Reached for failures before the call starts, such as the signature step throwing
            // while the payload is built.
            UnityLog.error(String.format(Locale.ENGLISH, "couldn't call custom auth cloud function: %s", ex.getMessage()));
            sendReply(msg, kMESSAGE_RESPONSE_CUSTOM_TOKEN, CustomAuthTokenParcelable.failed(packageName, ex.getMessage()));
        }
    }
}
