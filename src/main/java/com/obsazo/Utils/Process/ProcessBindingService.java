/*
 * Service side of a Messenger link with one client process. onCreate stores the service as the
 * shared context and builds the messenger whose binder onBind returns. The client's register
 * message records its reply messenger and marks the link bound, after which Send can push bundles
 * back. Incoming data bundles can start an activity or call a static method by class name, and
 * events are passed on to the callbacks added through BindService. All state is static, so one
 * client and one callback list are shared across the process.
 */
package com.obsazo.Utils.Process;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class ProcessBindingService extends Service
{
    /**
     * Receives each link event as a message type constant; only data messages carry the received
     * bundle, while register and unregister pass null.
     */
    public interface Callback
    {
        void callBack(int messageType, Bundle data);
    }
    
    /** Callbacks notified of messages received from the client. */
    private static ArrayList<Callback> callbacks = new ArrayList<Callback>();
    /**
     * Set in onCreate; used to start activities and as the argument to reflected methods.
     */
    private static Context             context;
    private static boolean             isBound;
    private static Messenger           messenger;
    /**
     * Reply messenger of the registered client; null before registration and after unregistration.
     */
    private static Messenger           client;
    
    public static final int MSG_REGISTER_CLIENT   = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_SEND_DATA  = 3;
    
    /** Handler of incoming messages from clients. */
    static class IncomingHandler extends Handler
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_REGISTER_CLIENT:
                    ProcessBindingService.client = msg.replyTo;
                    ProcessBindingService.isBound = true;
                    
                    // Acknowledges registration so the client's own handler can notify its
                    // callbacks.
                    try { ProcessBindingService.client.send(Message.obtain(null, ProcessBindingService.MSG_REGISTER_CLIENT)); }
                    catch (RemoteException e) { e.printStackTrace(); }
                    
                    for(int i = 0; i < callbacks.size(); i++) callbacks.get(i).callBack(MSG_REGISTER_CLIENT, null);
                    break;
                    
                case MSG_UNREGISTER_CLIENT:
                    ProcessBindingService.client = null;
                    ProcessBindingService.isBound = false;
                    
                    for(int i = 0; i < callbacks.size(); i++) callbacks.get(i).callBack(MSG_UNREGISTER_CLIENT, null);
                    // Also drops every callback, so listeners must call BindService again to hear
                    // from a later client.
                    ProcessBindingService.UnbindService();
                    break;
                    
                case MSG_SEND_DATA:
                    final Bundle data = msg.getData();
                    // START_ACTIVITY takes precedence; CALL_CLASS and CALL_METHOD are only checked
                    // when it is absent.
                    if (data.containsKey("START_ACTIVITY"))
                    {
                        Class<?> activity;
                        
                        // If the class is not found, the break leaves the switch, so the callbacks
                        // are not told about this message.
                        try { activity = Class.forName(data.getString("START_ACTIVITY")); }
                        catch (ClassNotFoundException e) { e.printStackTrace(); break; }
                        
                        Intent newIntent = new Intent(ProcessBindingService.context, activity);
                        // NEW_TASK is required because the start comes from a service context, not
                        // from an activity.
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        ProcessBindingService.context.startActivity(newIntent);
                    }
                    else if (data.containsKey("CALL_CLASS") && data.containsKey("CALL_METHOD"))
                    {
                        final String methodName = data.getString("CALL_METHOD");
                        try
                        {
                            final Class<?> systemClass = Class.forName(data.getString("CALL_CLASS"));
                            // The method must be public and take exactly one Context parameter. It
                            // must also be static, because it is invoked with a null receiver.
                            final Method method = systemClass.getMethod(methodName, Context.class);
                            method.invoke(null, ProcessBindingService.context);
                        }
                        catch (ClassNotFoundException e) { e.printStackTrace(); }
                        catch (NoSuchMethodException e) { e.printStackTrace(); }
                        catch (IllegalAccessException e) { e.printStackTrace(); }
                        catch (IllegalArgumentException e) { e.printStackTrace(); }
                        catch (InvocationTargetException e) { e.printStackTrace(); }
                    }
    
                    // Reached after a started activity, after a reflected call attempt, or for a
                    // bundle with neither key.
                    for(int i = 0; i < callbacks.size(); i++) callbacks.get(i).callBack(MSG_SEND_DATA, msg.getData());
                default: break;
            }
    
            super.handleMessage(msg);
        }
    }
    
    /**
     * Sends given data from server process to client process
     *
     * @param data bundle of data to send
     */
    public static void Send(Bundle data)
    {
        // Nothing is sent until a client has registered.
        if(isBound)
        {
            Message msg = Message.obtain(null, MSG_SEND_DATA);
            msg.setData(data);
            msg.replyTo = messenger;
            
            try { client.send(msg); }
            catch (RemoteException e) { e.printStackTrace(); }
        }
    }
    public static void BindService(Callback _didReceiveMessageCallback)
    {
        callbacks.add(_didReceiveMessageCallback);
        
        // A callback added after a client registered gets the register event at once, so late
        // listeners still learn that the link is up.
        if(isBound) _didReceiveMessageCallback.callBack(MSG_REGISTER_CLIENT, null);
    }
    
    public static void UnbindService(Callback _didReceiveMessageCallback)
    {
        // Removes only the first matching entry, so a callback added twice remains registered
        // once.
        callbacks.remove(_didReceiveMessageCallback);
    }
    
    /**
     * Clears all registered callbacks
     */
    public static void UnbindService() { callbacks.clear(); }
    /**
     * Stores the context and creates the messenger receiving client messages
     */
    @Override
    public void onCreate()
    {
        ProcessBindingService.context = this;
        // The handler is built without a looper argument, so it runs on the creating thread, which
        // is the service's main thread.
        messenger = new Messenger(new IncomingHandler());
    }
    
    @Override
    public IBinder onBind(Intent intent) { return ProcessBindingService.messenger.getBinder(); }
}
