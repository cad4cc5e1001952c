/*
 * Binds to a remote service by intent action and package and exchanges Messages with it. Requests
 * go to server, and replies come back on client, which send sets as replyTo; the replies are
 * passed to the MessageReceiver unless the client is closed. Requests made while no connection
 * exists wait in a one-slot outbox, which onServiceConnected sends on. send and close must run on
 * a thread with a Looper, and the closed flag is read without locking because calls and callbacks
 * are expected on the UI thread.
 */
package sk.quabevan.aedict.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessengerClient implements Closeable {

    public interface MessageReceiver {
        void handleMessage(Message msg);
    }

    private static final Logger log = LoggerFactory.getLogger(MessengerClient.class);

    private final Context context;
    private final String appName;
    private final String serviceAction;
    private final String appPackage;

    private final Messenger client;
    /**
     * Null until onServiceConnected, and again after a disconnect or close. send uses null to
     * choose between queueing and sending.
     */
    private Messenger server;
    /**
     * Holds one message only: two sends before connecting leave just the second here, so only the
     * second is delivered.
     */
    private Message outbox;

    /**
     * Stays true until the first connection arrives; while it is true, send queues without binding
     * again, since a bind is already pending.
     */
    private boolean initialConnectInProgress = true;

    private boolean closed = false;

    public MessengerClient(Context context, final MessageReceiver incomingMessageHandler, String serviceAction,
                           String appPackage, String appName) throws RemoteException {
        this.context = context;
        this.serviceAction = serviceAction;
        this.appPackage = appPackage;
        this.appName = appName;
        bindService();

        client = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                //closed could have been set in the main thread, but we use no synchronization since message
                //reception happens in the UI thread
                if (closed) {
                    log.warn("Closed, yet received a message, ignoring: #" + msg.arg1 + " " + msg);
                    return;
                }
                incomingMessageHandler.handleMessage(msg);
            }
        });
    }

    /**
     * An empty suffix targets appPackage itself; bindService passes ".underground" for the
     * alternate package.
     */
    private Intent getServiceIntent(String suffix) {
        final Intent intent = new Intent(serviceAction);
        intent.setPackage(appPackage + suffix);
        return intent;
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Checked first so a connection that completes after close neither sets server nor
            // sends the outbox.
            if (closed) {
                //possible, the main thread calls unbind while this is in progress
                return;
            }
            initialConnectInProgress = false;
            log.info(appName + " connection established");
            server = new Messenger(service);

            if (outbox != null) {
                final Message waitingMsg = outbox;
                outbox = null;
                try {
                    log.debug("Sending " + waitingMsg.getData());
                    server.send(waitingMsg);
                } catch (RemoteException e) {
                    log.error("Unexpected remote exception sending message", e);
                    // Kept for the next connection, as send does.
                    outbox = waitingMsg;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With initialConnectInProgress already false, the next send queues its message and
            // binds again.
            server = null;
        }

        @Override
        public String toString() {
            return MessengerClient.class.getName() + "$ServiceConnection";
        }
    };

    public static boolean isUIThread() {
        return Looper.myLooper() != null;
    }

    public static void checkUIThread() {
        if (! isUIThread()) {
            throw new IllegalStateException("Invalid state: must be invoked in the UI thread");
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void send(int messageCode, int messageId, Bundle extra) throws RemoteException {
        checkUIThread();
        checkNotClosed();

        final Message msg = Message.obtain(null, messageCode, messageId, 0);
        msg.setData(extra);
        msg.replyTo = client;
        if (server == null) {
            log.debug("Service " + appName + "/" + serviceAction + " not yet started, putting message to outbox: " + extra);
            outbox = msg;
            if ((! closed) && (! initialConnectInProgress)) {
                log.warn("The service " + appName + "/" + serviceAction + " is bound, yet stopped? Binding again");
                forceStartService();
            }
        } else {
            log.debug("Service " + appName + "/" + serviceAction + " is started, sending: " + extra);
            // A message queued earlier is dropped here, because this newer message is sent
            // directly.
            outbox = null;
            try {
                server.send(msg);
            } catch (DeadObjectException e) {
                log.info("Recovering from DeadObjectException", e);
                outbox = msg;
                forceStartService();
            }
        }
    }

    private void forceStartService() throws RemoteException {
        bindService();
    }

    /**
     * Tries the plain package first, then the ".underground" variant. Both use the same
     * connection, so whichever binds reports through onServiceConnected.
     */
    private void bindService() throws RemoteException {
        if (!context.bindService(getServiceIntent(""), connection, Context.BIND_AUTO_CREATE)) {
            if (!context.bindService(getServiceIntent(".underground"), connection, Context.BIND_AUTO_CREATE)) {
                throw new RemoteException("Failed to connect to " + appName + " Search Service, is " + appName + " or higher installed?");
            }
        }
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("Invalid state: closed");
        }
    }

    @Override
    public void close() throws IOException {
        checkUIThread();

        if (!closed) {
            context.unbindService(connection);
            server = null;
            log.info(appName + " connection destroyed");
        }
        closed = true;
    }

}
