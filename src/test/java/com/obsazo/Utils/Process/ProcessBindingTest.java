/*
 * Drives both ends of a bound-service link inside Robolectric: the service is created and its
 * binder registered with the shadow application, so the activity's bind resolves to it. Each side
 * registers a Recorder, and because deliveries are posted to the main looper, every exchange is
 * followed by an idle before the recorded lists are checked. Type 1 is heard by both sides after
 * binding, type 3 carries a Bundle to the other side, and type 2 reaches the service side when the
 * client unbinds. Special keys in a client message start an activity by class name or invoke a
 * static method reflectively, which the static calledWith field exposes.
 */
package com.obsazo.Utils.Process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.eltelor.beevision.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProcessBindingTest
{
    /**
     * Static because it is set from a static method invoked by name; the first scenario compares
     * it with the service instance to show which Context that call receives.
     */
    static Context calledWith;

    /** Called by name through CALL_CLASS and CALL_METHOD. */
    public static void Called(Context context)
    {
        calledWith = context;
    }

    /** Records what a side hears as "type" or "type key=value". */
    static class Recorder implements ProcessBindingService.Callback
    {
        /**
         * Entries are appended in arrival order, so the assertions below check both content and
         * ordering.
         */
        final List<String> heard = new ArrayList<>();

        public void callBack(int messageType, Bundle data)
        {
            // Only the first key the Bundle yields is recorded: type 3 with score=12 becomes "3
            // score=12", and a null Bundle leaves just "3".
            heard.add(messageType + (data == null ? "" : " " + data.keySet().iterator().next() + "=" + data.getString(data.keySet().iterator().next())));
        }
    }

    private static Bundle bundle(String key, String value)
    {
        Bundle data = new Bundle();
        data.putString(key, value);
        return data;
    }

    /** The system's part: it creates the service and hands its binder to the client that binds. */
    private static ProcessBindingService createService(Activity activity)
    {
        Intent intent = new Intent(activity, ProcessBindingService.class);
        // create() runs the service's onCreate, but nothing binds automatically, so onBind is
        // called here to obtain the binder.
        ProcessBindingService service = Robolectric.buildService(ProcessBindingService.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        // Without this mapping the activity's bindService would find no binder for the intent and
        // the client connection would never be established.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(activity, ProcessBindingService.class), binder);
        return service;
    }

    @Test
    public void clientAndServiceRegisterExchangeRequestsAndUnbind()
    {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ShadowApplication application = shadowOf(activity.getApplication());
        ProcessBindingService service = createService(activity);

        Recorder serviceSide = new Recorder();
        Recorder clientSide = new Recorder();
        ProcessBindingService.BindService(serviceSide);
        ProcessBinding.BindService(activity, clientSide);
        // Connection callbacks are queued on the main looper; nothing is recorded until it is
        // drained.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("1"), serviceSide.heard);
        assertEquals(List.of("1"), clientSide.heard);

        ProcessBinding.Send(bundle("score", "12"));
        ProcessBindingService.Send(bundle("reply", "ok"));
        ShadowLooper.idleMainLooper();
        // Each Send lands on the opposite side: the client's score=12 reaches the service Recorder
        // and the service's reply=ok reaches the client Recorder.
        assertEquals(List.of("1", "3 score=12"), serviceSide.heard);
        assertEquals(List.of("1", "3 reply=ok"), clientSide.heard);

        application.clearNextStartedActivities();
        // The value is a fully qualified activity class name; the started intent must name that
        // class and carry both flags below.
        ProcessBinding.Send(bundle("START_ACTIVITY", UnityPlayerActivity.class.getName()));
        ShadowLooper.idleMainLooper();
        Intent started = application.getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());

        // Names this class and its public static Called method, so the reflective call sets
        // calledWith.
        Bundle call = bundle("CALL_CLASS", ProcessBindingTest.class.getName());
        call.putString("CALL_METHOD", "Called");
        ProcessBinding.Send(call);
        ShadowLooper.idleMainLooper();
        assertSame(service, calledWith);
        // The service side now holds "1", "3 score=12", the START_ACTIVITY message and this call
        // message, which makes four entries.
        assertEquals(4, serviceSide.heard.size());

        ProcessBinding.UnbindService(activity);
        ShadowLooper.idleMainLooper();
        // Index 4 is the fifth entry, added by the client's unbind; the client's own list gains
        // nothing.
        assertEquals("2", serviceSide.heard.get(4));
        assertEquals(List.of("1", "3 reply=ok"), clientSide.heard);
        // Exactly one service connection was released by UnbindService.
        assertEquals(1, application.getUnboundServiceConnections().size());
    }

    @Test
    public void anUnknownActivityClassStartsNothing()
    {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ShadowApplication application = shadowOf(activity.getApplication());
        createService(activity);
        Recorder serviceSide = new Recorder();
        ProcessBindingService.BindService(serviceSide);
        ProcessBinding.BindService(activity, new Recorder());
        ShadowLooper.idleMainLooper();
        application.clearNextStartedActivities();

        // The class name resolves to nothing, so no activity is started.
        ProcessBinding.Send(bundle("START_ACTIVITY", "com.eltelor.beevision.NoSuchActivity"));
        ShadowLooper.idleMainLooper();

        assertNull(application.getNextStartedActivity());
        // Unlike the resolvable name in the first scenario, which was counted among the four
        // service-side entries, this message never reaches the service Recorder.
        assertEquals(List.of("1"), serviceSide.heard);
        ProcessBinding.UnbindService(activity);
        ShadowLooper.idleMainLooper();
        assertTrue(serviceSide.heard.contains("2"));
    }
}
