/*
 * Runs the services the app starts, as the system would. It drains the application's queue of
 * started-service intents, creates each service class once, keeps it in running under its class
 * name and hands it every later start intent as a start command. service looks up a running
 * instance so that tests can inspect it.
 */
package com.android.freevpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part that Robolectric leaves out: the services the app starts are created once
 * and handed each start command, as Android would.
 */
public final class AndroidHost {
   private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

   @SuppressWarnings("unchecked")
   public void runStartedServices() throws ClassNotFoundException {
      Intent intent;
      ShadowLooper.idleMainLooper();
      // Idling the looper after each command lets services started during that command be picked
      // up in the same call.
      while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
         String name = intent.getComponent().getClassName();
         ServiceController<? extends Service> controller = running.get(name);
         if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            running.put(name, controller);
         }
         // Flags are 0, and the start id is the number of services created so far.
         controller.withIntent(intent).startCommand(0, running.size());
         ShadowLooper.idleMainLooper();
      }
   }

   public <T extends Service> T service(Class<T> type) {
      ServiceController<? extends Service> controller = running.get(type.getName());
      // Returns null for a class that was never started.
      return controller == null ? null : type.cast(controller.get());
   }
}
