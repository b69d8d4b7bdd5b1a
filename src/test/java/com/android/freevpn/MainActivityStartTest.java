/*
 * Builds MainActivity under Robolectric and checks that the server spinner lists its choices and
 * the connect button shows "Connect". A second test picks a server, destroys the activity, clears
 * AppSettings.server and rebuilds it. The stored pick must come back and be the server that
 * connecting uses. Each test resets shared statics first, and tearDown destroys whatever
 * controller is left in the field.
 */
package com.android.freevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import app.settings.AppSettings;

import com.android.freevpn.activities.MainActivity;

import csr.CsrServer;

import de.blinkt.openvpn.core.ProfileManager;

import garuda.android.vpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
   /**
    * One field for every test; a test that rebuilds the activity must destroy the earlier
    * controller itself, since tearDown sees only the last one.
    */
   private ActivityController<MainActivity> controller;

   @Before
   public void setUp() throws Exception {
      ConnectFlowTest.resetStatics();
   }

   @After
   public void tearDown() {
      if (controller != null) {
         controller.pause().stop().destroy();
      }
   }

   @Test
   public void mainScreenShowsServersAndConnect() {
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      MainActivity activity = controller.get();
      ShadowLooper.idleMainLooper();

      AppCompatSpinner spinner = activity.findViewById(R.id.serverListSpinner);
      SpinnerAdapter adapter = spinner.getAdapter();
      List<String> names = new ArrayList<>();
      // Each row is made by the adapter with a null convertView so its label can be read even when
      // it is not on screen; index 0 is "Best location".
      for (int i = 0; i < adapter.getCount(); i++) {
         TextView label = adapter.getView(i, null, spinner).findViewById(R.id.labelServerName);
         names.add(label.getText().toString());
      }
      assertEquals(Arrays.asList("Best location", "Germany", "Switzerland"), names);
      assertEquals("Connect", ((TextView) activity.findViewById(R.id.connectButton)).getText().toString());
   }

   @Test
   public void pickedServerIsKeptAcrossARestartAndConnectedTo() throws Exception {
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      AppCompatSpinner spinner = controller.get().findViewById(R.id.serverListSpinner);
      // Index 1 and then 2 are picked, with idling in between, so the stored pick is index 2
      // ("Switzerland"), overwriting the first.
      for (int pick : new int[] {1, 2}) {
         spinner.setSelection(pick);
         ShadowLooper.idleMainLooper();
      }
      controller.pause().stop().destroy();

      // a new process: only the stored pick is left
      AppSettings.server = null;
      // Rebuilt with AppSettings.server null, so the spinner can only restore its selection from
      // what was stored.
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      MainActivity activity = controller.get();
      ShadowLooper.idleMainLooper();
      spinner = activity.findViewById(R.id.serverListSpinner);
      assertEquals("Switzerland", ((TextView) spinner.getSelectedView().findViewById(R.id.labelServerName)).getText().toString());

      // The server is needed only for the connect, and the finally block stops it even when an
      // assert fails.
      CsrServer csr = CsrServer.start(0, 24);
      System.setProperty("csr.url", csr.url());
      AndroidHost host = new AndroidHost();
      try {
         activity.findViewById(R.id.connectButton).performClick();
         // The click starts an asynchronous connect; await waits until vpnConnected turns true.
         ConnectFlowTest.await(host, () -> MyApplication.vpnConnected);
         assertTrue(MyApplication.vpnConnected);
         assertEquals("ch.vpnhost.example", ProfileManager.tmpprofile.mServerName);
      } finally {
         csr.stop();
      }
   }
}
