/*
 * Client side of the share service: binds to a named service in another package and exchanges
 * Messenger requests with it. bindService starts an explicit binding, and onServiceConnected wraps
 * the returned binder and fires the caller's connect callback. requestAuthToken and signOut stamp
 * each request with a fresh id, park the caller's callback under it, and send it with replyTo set
 * to a messenger on a private handler thread. ResponseHandler runs on that thread, takes the
 * callback back by the echoed id and copies the result into it. Disconnecting or unbinding stops
 * that thread; the next request builds a new one.
 */
package com.elnonia.library.shared;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.elnonia.library.util.ICallback;
import com.elnonia.library.util.UnityLog;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BlingShareServiceConnection implements ServiceConnection {
    // provides ids for the messages
    private static final AtomicInteger MessageId = new AtomicInteger(1000);

    // callback invoked when we actually connect to the service
    private ICallback _connectionEstablished;
    // for keeping track of async token generation per message id
    private final ConcurrentHashMap<Integer, ICustomAuthTokenResult> _pendingAuthTokens = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, ISignOutResult> _pendingSignOuts = new ConcurrentHashMap<>();

    /**
     * Set by each bindService call and reset to empty by unbindService.
     */
    private String _targetPackageName = "";
    private String _targetServiceName = "";

    private HandlerThread _handlerThread;
    private ResponseHandler _responseHandler;
    private Messenger _responseMessenger;
    /**
     * Messenger to the bound service, non-null only between onServiceConnected and a disconnect or
     * unbind; isBoundToService depends on it.
     */
    private Messenger _blingService;
    // true from a successful bindService until unbindService, connected or not
    private boolean _bindingRegistered;

    /**
     * Clears queued work and stops the response thread; the pending maps are left as they are, so
     * a callback still waiting on this messenger is not completed through it.
     */
    private void disposeResponseMessenger() {
        if (_responseHandler != null) {
            _responseHandler.removeCallbacksAndMessages(null);
            _responseHandler = null;
        }
        if (_handlerThread != null) {
            // quitSafely would finish messages already due, but the queue was just emptied, so the
            // thread simply ends.
            _handlerThread.quitSafely();
            _handlerThread = null;
        }
        _responseMessenger = null;
    }

    /**
     * Creates the response thread lazily, on the first request after construction or after a
     * dispose, and reuses it for later requests.
     */
    private Messenger getResponseMessenger() {
        if (_responseMessenger != null) {
            return _responseMessenger;
        }

        _handlerThread = new HandlerThread("BlingShareServiceConnectionThread");
        _handlerThread.start();
        _responseHandler = new ResponseHandler(_handlerThread.getLooper());
        _responseMessenger = new Messenger(_responseHandler);

        return _responseMessenger;
    }

    /**
     * Bind to service.
     *
     * @param caller                 The calling application. This must have an activity.
     * @param serviceNameStringToken A string representation of the type of token requested.
     * @param targetPackageName      Name of the package we want to bind the service from.
     * @param targetServiceName      Class name of the service we want to bind.
     * @param connectCallback        (optional) callback which gets invoked when we establish connection to service
     * @return True if the service is potentially available; false if it is definitely not available.
     */
    public boolean bindService(Activity caller, String serviceNameStringToken, String targetPackageName, String targetServiceName, ICallback connectCallback) {
        // The targets are stored before the null check, so they change even when binding is
        // refused.
        _targetPackageName = targetPackageName;
        _targetServiceName = targetServiceName;

        UnityLog.debug("binding service");

        long start = System.nanoTime();
        try {
            // A null caller returns false without storing the callback or changing the binding
            // flag.
            if (caller == null) {
                UnityLog.error("caller has no activity. Don't try to bind services within services. You should bind FROM a foreground activity to a background service");
                return false;
            }

            _connectionEstablished = connectCallback;

            Context appContext = caller.getApplicationContext();

            Intent intent = new Intent(serviceNameStringToken);
            intent.setClassName(_targetPackageName, _targetServiceName);

            // True means the system accepted the binding, not that the service is connected yet;
            // that is why the flag is kept apart from _blingService.
            _bindingRegistered = appContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
            return _bindingRegistered;
        } catch (Exception ex) {
            UnityLog.error(String.format("failed to bind to %s in %s", targetServiceName, targetPackageName));
            // Stops any response thread left from earlier requests; the method then returns false.
            disposeResponseMessenger();
        } finally {
            long end = System.nanoTime();
            long elapsed = (end - start) / 1000000L;
            UnityLog.debug(String.format(Locale.ENGLISH, "BlingShareServiceConnection.bindService total time: %d ms ", elapsed));
        }
        return false;
    }

    /**
     * Returns true if we are bound to the Bling Share service.
     * @return true if a service messenger is available
     */
    public boolean isBoundToService() {
        // Becomes true only in onServiceConnected, so it can still be false right after
        // bindService returns true.
        return _blingService != null;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // called on main thread
        UnityLog.debug("onServiceConnected: " + className);

        // Sending through this Messenger delivers to the service's IncomingMessageHandler.
        _blingService = new Messenger(service);
        if (_connectionEstablished != null) {
            _connectionEstablished.Call();
        } else {
            UnityLog.error("no callback set for service connected");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // called on main thread
        UnityLog.debug("onServiceDisconnected: " + className);
        // The binding itself stays registered after a disconnect, so _bindingRegistered is left
        // true for unbindService to clear.
        _blingService = null;
        disposeResponseMessenger();
    }

    /**
     * Unbinds only when a binding is registered and a caller is given; the targets and the
     * response thread are reset either way.
     */
    public void unbindService(Activity caller) {
        if (caller != null) {
            if (_bindingRegistered) {
                UnityLog.debug("unbinding service");
                caller.getApplicationContext().unbindService(this);
                _bindingRegistered = false;
                _blingService = null;
            }
        }
        _targetPackageName = "";
        _targetServiceName = "";

        disposeResponseMessenger();
    }

    /**
     * Attempts to get custom authentication token asynchronously.
     *
     * @param callback callback invoked when we finish authenticating
     */
    public void requestAuthToken(ICustomAuthTokenResult callback) {
        // Failures are reported through the callback, error text first and then the failed status;
        // a null callback just returns with nothing reported.
        UnityLog.debug("requesting auth token from service ...");
        UnityLog.logErrorOnUiThread("requestAuthToken should not be called on the main thread");

        if (callback == null) {
            UnityLog.error("no callback provided for requestAuthToken");
            return;
        }

        if (!isBoundToService()) {
            callback.SetError("no connected service");
            callback.SetStatus(CustomAuthTokenParcelable.kSTATUS_FAILED);
            return;
        }

        // build a message id and send the message out
        int messageId = MessageId.getAndIncrement();
        long start = System.nanoTime();
        try {
            // The request code travels in what and the id in arg1, which the service copies into
            // its reply.
            Message msgToSend = Message.obtain(null, BlingShareService.kMESSAGE_REQUEST_CUSTOM_TOKEN);
            msgToSend.replyTo = getResponseMessenger();
            msgToSend.arg1 = messageId;
            // Registered before sending, so a reply arriving quickly on the response thread always
            // finds its callback.
            _pendingAuthTokens.put(messageId, callback);

            _blingService.send(msgToSend);
        } catch (RemoteException rex) {
            callback.SetError(String.format("failed to send request message: %s", rex.getMessage()));
            callback.SetStatus(CustomAuthTokenParcelable.kSTATUS_FAILED);
            // The entry is removed on failure so it does not wait for a reply that will never
            // come.
            _pendingAuthTokens.remove(messageId);
        } catch (Exception ex) {
            callback.SetError(String.format("unexpected error sending auth token message: %s", ex.getMessage()));
            callback.SetStatus(CustomAuthTokenParcelable.kSTATUS_FAILED);
            _pendingAuthTokens.remove(messageId);
        }

        long end = System.nanoTime();
        long elapsed = (end - start) / 1000000L;

        UnityLog.debug(String.format(Locale.ENGLISH, "BlingShareServiceConnection.requestAuthToken total time: %d ms ", elapsed));
    }

    /**
     * Same flow as requestAuthToken, using the sign-out request code and the sign-out map.
     */
    public void signOut(ISignOutResult callback) {
        UnityLog.debug("requesting sign out from service ...");
        UnityLog.logErrorOnUiThread("signOut should not be called on the main thread");

        if (callback == null) {
            UnityLog.error("no callback provided for signOut");
            return;
        }

        if (!isBoundToService()) {
            callback.SetError("no connected service");
            callback.SetStatus(SignOutResultParcelable.kSTATUS_FAILED);
            return;
        }

        // build a message id and send the message out
        int messageId = MessageId.getAndIncrement();
        long start = System.nanoTime();
        try {
            Message msgToSend = Message.obtain(null, BlingShareService.kMESSAGE_REQUEST_SIGN_OUT);
            msgToSend.replyTo = getResponseMessenger();
            msgToSend.arg1 = messageId;
            _pendingSignOuts.put(messageId, callback);

            _blingService.send(msgToSend);
        } catch (RemoteException rex) {
            callback.SetError(String.format("failed to send request message: %s", rex.getMessage()));
            callback.SetStatus(SignOutResultParcelable.kSTATUS_FAILED);
            _pendingSignOuts.remove(messageId);
        } catch (Exception ex) {
            callback.SetError(String.format("unexpected error sending sign out message: %s", ex.getMessage()));
            callback.SetStatus(SignOutResultParcelable.kSTATUS_FAILED);
            _pendingSignOuts.remove(messageId);
        }

        long end = System.nanoTime();
        long elapsed = (end - start) / 1000000L;

        UnityLog.debug(String.format(Locale.ENGLISH, "BlingShareServiceConnection.signOut total time: %d ms ", elapsed));
    }

    /**
     * Runs on the connection's response thread. Each reply is matched by what to one of the two
     * maps and by arg1 to a request id; ids no longer pending, such as requests whose send failed,
     * are only logged.
     */
    public class ResponseHandler extends Handler {
        public ResponseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            UnityLog.debug("received a response!");
            UnityLog.logErrorOnUiThread("ResponseHandler.handleMessage should not be called on the main thread");

            if (msg.what == BlingShareService.kMESSAGE_RESPONSE_CUSTOM_TOKEN) {
                if (!_pendingAuthTokens.containsKey(msg.arg1)) {
                    UnityLog.warn(String.format(Locale.ENGLISH, "received response for custom token for %d, but it is not pending", msg.arg1));
                    return;
                }
                // ConcurrentHashMap holds no null values, so null here means another thread
                // removed the entry after the containsKey check.
                ICustomAuthTokenResult callback = _pendingAuthTokens.remove(msg.arg1);
                if (callback == null) {
                    UnityLog.error(String.format(Locale.ENGLISH, "callback for message id %d is null", msg.arg1));
                    return;
                }

                Bundle resp = msg.getData();
                // The bundle must use the class loader that knows the parcelable class before it
                // is read, or getParcelable cannot recreate the object.
                resp.setClassLoader(CustomAuthTokenParcelable.class.getClassLoader());

                if (!resp.containsKey("response")) {
                    UnityLog.error(String.format(Locale.ENGLISH, "received %d, but it does not contain expected response", msg.what));
                    callback.SetError("response is unexpected");
                    callback.SetStatus(CustomAuthTokenParcelable.kSTATUS_FAILED);
                    return;
                }

                CustomAuthTokenParcelable response = resp.getParcelable("response");
                if (response == null) {
                    UnityLog.error(String.format(Locale.ENGLISH, "failed to deserialize parcel response for %d", msg.what));
                    callback.SetError("couldn't deserialize parcel response");
                    callback.SetStatus(CustomAuthTokenParcelable.kSTATUS_FAILED);
                    return;
                }

                // Logs only whether a token exists, never the token text.
                UnityLog.debug(String.format(Locale.ENGLISH, "received response! code %d, source %s, token %s, error %s",
                        response.getStatus(), response.getPackageName(), response.getCustomToken() != null ? "present" : "none", response.getError()));

                // The parsed result is handed to the callback here, the final step for a
                // successful reply.
                response.CopyInto(callback);
            } else if (msg.what == BlingShareService.kMESSAGE_RESPONSE_SIGN_OUT) {
                if(!_pendingSignOuts.containsKey(msg.arg1)) {
                    UnityLog.warn(String.format(Locale.ENGLISH, "received response for sign out for %d, but it is not pending", msg.arg1));
                    return;
                }
                ISignOutResult callback = _pendingSignOuts.remove(msg.arg1);
                if(callback == null) {
                    UnityLog.error(String.format(Locale.ENGLISH, "callback for message id %d is null", msg.arg1));
                    return;
                }

                Bundle resp = msg.getData();
                // Same class-loader step, for the sign-out parcelable.
                resp.setClassLoader(SignOutResultParcelable.class.getClassLoader());

                if(!resp.containsKey("response")) {
                    UnityLog.error(String.format(Locale.ENGLISH, "received %d, but it does not contain expected response", msg.what));
                    callback.SetError("response is unexpected");
                    callback.SetStatus(SignOutResultParcelable.kSTATUS_FAILED);
                    return;
                }

                SignOutResultParcelable response = resp.getParcelable("response");
                if(response == null) {
                    UnityLog.error(String.format(Locale.ENGLISH, "failed to deserialize parcel response for %d", msg.what));
                    callback.SetError("couldn't deserialize parcel response");
                    callback.SetStatus(SignOutResultParcelable.kSTATUS_FAILED);
                    return;
                }

                UnityLog.debug(String.format(Locale.ENGLISH, "received response! code %d, uid %s, package %s, error %s",
                        response.getStatus(), response.getUid(), response.getPackageName(), response.getError()));

                response.CopyInto(callback);
            } else {
                // Unknown codes are dropped without touching either pending map.
                UnityLog.error(String.format(Locale.ENGLISH, "unrecognized message: %d", msg.what));
            }
        }
    }

}
