package com.android.freevpn;

import static org.junit.Assert.assertEquals;

import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.android.freevpn.activities.MainActivity;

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
      for (int i = 0; i < adapter.getCount(); i++) {
         TextView label = adapter.getView(i, null, spinner).findViewById(R.id.labelServerName);
         names.add(label.getText().toString());
      }
      assertEquals(Arrays.asList("Best location", "Germany", "Switzerland"), names);
      assertEquals("Connect", ((TextView) activity.findViewById(R.id.connectButton)).getText().toString());
   }
}
