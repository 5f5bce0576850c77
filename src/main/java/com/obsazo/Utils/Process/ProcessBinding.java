package com.obsazo.Utils.Process;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Client side of a Messenger pair. All state is static, so the process holds one binding shared by
 * every caller.
 */
@SuppressWarnings("unused")
public class ProcessBinding
{
    /** Callbacks notified of messages received from the service. */
    private static ArrayList<ProcessBindingService.Callback> callbacks = new ArrayList<ProcessBindingService.Callback>();
    /**
     * Set as soon as binding starts, before onServiceConnected. Until service is non-null, Send
     * drops its data.
     */
    private static boolean isBound;
    private static Messenger messenger;
    private static Messenger service;
    private static IncomingHandler handler;
    
    /** Handler of incoming messages from the service. */
    static class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The service echoes MSG_REGISTER_CLIENT back once it has stored this client.
            switch (msg.what)
            {
                case ProcessBindingService.MSG_REGISTER_CLIENT:
                    for(int i = 0; i < callbacks.size(); i++) callbacks.get(i).callBack(ProcessBindingService.MSG_REGISTER_CLIENT, null);
                    break;
                case ProcessBindingService.MSG_UNREGISTER_CLIENT:
                    for(int i = 0; i < callbacks.size(); i++) callbacks.get(i).callBack(ProcessBindingService.MSG_UNREGISTER_CLIENT, null);
                    break;
                case ProcessBindingService.MSG_SEND_DATA:
                    for(int i = 0; i < callbacks.size(); i++) callbacks.get(i).callBack(ProcessBindingService.MSG_SEND_DATA, msg.getData());
                default: break;
            }
    
            super.handleMessage(msg);
        }
    }
    
    /**
     * Sends given data from client process to server process
     *
     * @param data bundle of data to send
     */
    public static void Send(Bundle data)
    {
        if(isBound && service != null)
        {
            /** sends message to be handled by the service thread */
            Message msg = Message.obtain(null, ProcessBindingService.MSG_SEND_DATA);
            msg.setData(data);
            // replyTo lets the service answer through this process's handler.
            msg.replyTo = messenger;
            
            try { service.send(msg); }
            catch (RemoteException e) { e.printStackTrace(); }
        }
    }
    
    /**
     * Binds a ProcessBindingService process to this client process
     *
     * @param myActivity                 Activity starting binding process
     * @param _didReceiveMessageCallback Callback to receive server messages
     */
    public static void BindService(final Activity myActivity, ProcessBindingService.Callback _didReceiveMessageCallback)
    {
        BindService(myActivity, _didReceiveMessageCallback, ProcessBindingService.class);
    }
    
    /**
     * Binds a ProcessBindingService process to this client process
     *
     * @param myActivity                 Activity starting binding process
     * @param _didReceiveMessageCallback Callback to receive server messages
     * @param derivedService             the service class derived from ProcessBindingService
     */
    public static void BindService(final Activity myActivity, ProcessBindingService.Callback _didReceiveMessageCallback, final Class<?> derivedService)
    {
        // Added on every call, even when already bound. Adding the same callback twice delivers
        // each message to it twice.
        callbacks.add(_didReceiveMessageCallback);
        
        if(!isBound)
        {
            myActivity.runOnUiThread(new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Created inside runOnUiThread, so the no-argument Handler attaches to the main
                // looper and messages are handled on the UI thread.
                handler = new IncomingHandler();
                messenger = new Messenger(handler);
    
                // Create an Intent to bind to the Service
                Intent intent = new Intent(myActivity, derivedService);
                // BIND_AUTO_CREATE starts the service if it is not already running.
                myActivity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
        }));
            isBound = true;
        }
    }
    
    /**
     * Unbinds the client process from a ProcessBindingService process
     *
     * @param _activity Activity that bound the service
     */
    public static void UnbindService(Activity _activity)
    {
        // Callbacks are cleared even when nothing is bound.
        callbacks.clear();
        if(isBound)
        {
            if(service != null) // If we have a Service, tell them we're done with them
            {
                try
                {
                    // Unregister is sent before unbindService, so the service drops this client
                    // while the channel is still open.
                    Message msg = Message.obtain(null, ProcessBindingService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = messenger;
                    service.send(msg);
                } catch (RemoteException e) { e.printStackTrace(); }
            }
    
            _activity.unbindService(connection); // .. and release them
            
            if(handler != null) handler = null; // release our handler
            if(messenger != null) messenger = null; // release the Messenger
    
            isBound = false;
        }
    }
    
    /**
     * Connection to the service; registers this client once connected
     */
    private static ServiceConnection connection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The connection is a single static instance, so bind and unbind pass the same object,
            // which unbindService requires.
            service = new Messenger(binder);
    
            try
            {
                Message msg = Message.obtain(null, ProcessBindingService.MSG_REGISTER_CLIENT);
                // Registration carries this process's messenger, so the service can reply and
                // later Send to it.
                msg.replyTo = messenger;
                service.send(msg);
            } catch (RemoteException e) { e.printStackTrace(); }
        }
        
        // After a disconnect, Send does nothing until onServiceConnected runs again.
        public void onServiceDisconnected(ComponentName className) { service = null; }
    };
}
