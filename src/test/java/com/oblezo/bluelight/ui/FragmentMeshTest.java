/*
 * Robolectric tests of FragmentMesh, the first fragment of a connected MainActivity, with a light
 * list (rvDeviceList) and a group grid (rvGroup). Index 0 of the grid is the add item, so groups
 * start at index 1. Helpers return a row by index, wait for the latest dialog, tap a dialog button
 * and then idle, and read a TextView. Tests drive taps, long presses and dialogs. They then check
 * the fragment's lists and the StandInLights lights and log, which show what was sent to each
 * light.
 */
package com.oblezo.bluelight.ui;

import static com.oblezo.bluelight.LightsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.oblezo.bluelight.LightsHost;
import com.oblezo.bluelight.R;
import com.oblezo.bluelight.activity.MainActivity;
import com.oblezo.bluelight.ble.BLEService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.meshlight.StandInLights;
import standin.meshlight.StandInLights.Light;

@RunWith(RobolectricTestRunner.class)
public class FragmentMeshTest {
    private ActivityController<MainActivity> controller;
    private FragmentMesh mesh;

    @Before
    public void setUp() {
        LightsHost.install(RuntimeEnvironment.getApplication());
        controller = LightsHost.connectedMain();
        // Fragment 0 of the main screen is the mesh tab.
        mesh = (FragmentMesh) controller.get().getSupportFragmentManager().getFragments().get(0);
    }

    @After
    public void tearDown() {
        // One test destroys the activity itself, so tearDown skips a second destroy.
        if (controller.get().isDestroyed()) {
            return;
        }
        controller.pause().stop().destroy();
    }

    private View light(int index) {
        // Returns the attached child at that position, which matches the list position as long as
        // no rows are scrolled away.
        return ((RecyclerView) mesh.requireView().findViewById(R.id.rvDeviceList)).getChildAt(index);
    }

    private View group(int index) {
        return ((RecyclerView) mesh.requireView().findViewById(R.id.rvGroup)).getChildAt(index);
    }

    private static Dialog dialog() {
        // The idle lets a dialog shown by the previous click appear before getLatestDialog reads
        // it.
        idle(100);
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idles after the tap so that the click's work and any sends it makes run before the next
        // step.
        idle(300);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void tapTogglesALightAndPullToRefreshFindsNewOnes() {
        Light desk = StandInLights.light("00:02");
        // The desk light 00:02 starts off. A tap on its row turns its LED on, and the fragment's
        // own model must follow.
        assertFalse(desk.ledOn);
        light(1).performClick();
        idle(300);
        assertTrue(desk.ledOn);
        assertTrue(StandInLights.log().contains("00:02 LED on"));
        assertTrue(mesh.getDeviceList().get(1).getLedOn());

        // Adds a fifth light in range. A refresh with the spinner showing must end within the
        // idle, stop the spinner and list the new light at index 4.
        StandInLights.add(new Light("AA:BB:CC:DD:00:05", "Porch light", 0, true, 0xAA191120L, 0x0111));
        SwipeRefreshLayout swipe = mesh.requireView().findViewById(R.id.swipeRefreshLayout);
        swipe.setRefreshing(true);
        mesh.refreshDevice();
        idle(7500);
        assertFalse(swipe.isRefreshing());
        assertEquals(5, mesh.getDeviceList().size());
        assertEquals("Porch light", text(light(4), R.id.tv_device_name));
    }

    @Test
    public void leavingTheScreenDuringARefreshIsNoCrash() {
        // Destroys the screen while a refresh is pending. The idle then lets the refresh's delayed
        // work run, and the test passes if nothing throws.
        mesh.refreshDevice();
        controller.pause().stop().destroy();
        idle(7500);
    }

    @Test
    public void aScanWhileTheMembersDialogIsOpenKeepsEachEditOnItsLight() {
        // Opens the members dialog of group02 (index 2). While it stays open, a scan removes 00:02
        // from range and adds 00:05.
        group(2).performLongClick();
        tap(dialog(), R.id.opDialogEdit);
        Dialog members = dialog();
        StandInLights.light("00:02").inRange = false;
        StandInLights.add(new Light("AA:BB:CC:DD:00:05", "Porch light", 0, true, 0xAA191120L, 0x0111));
        ((SwipeRefreshLayout) mesh.requireView().findViewById(R.id.swipeRefreshLayout)).setRefreshing(true);
        mesh.refreshDevice();
        idle(7500);
        ((RecyclerView) members.findViewById(R.id.add_group_fragment_device_list)).getChildAt(3).performClick();
        idle(100);
        tap(members, R.id.dialog_add_group_confirm);
        assertEquals(2, StandInLights.light("00:04").groupId);
        assertEquals(2, StandInLights.light("00:03").groupId);
        assertEquals(0, StandInLights.light("00:05").groupId);
    }

    @Test
    public void longPressSelectsShowsInfoRenamesAndEditsGroups() {
        light(1).performLongClick();
        // The right title button makes the long-pressed light the control target, marked by
        // iv_select on its row.
        tap(dialog(), R.id.dialog_title_right);
        assertEquals("00:02", BLEService.getInstance().getControlDeviceMac());
        assertEquals(View.VISIBLE, light(1).findViewById(R.id.iv_select).getVisibility());

        // the LED button sends to the selected light
        View led = ((FragmentCCT) controller.get().getSupportFragmentManager().getFragments().get(1)).requireView().findViewById(R.id.btn_led_on);
        boolean wasOn = led.isSelected();
        led.performClick();
        idle(500);
        assertEquals(!wasOn, StandInLights.light("00:02").ledOn);
        assertTrue(StandInLights.log().contains("00:02 LED " + (wasOn ? "off" : "on")));

        light(1).performLongClick();
        tap(dialog(), R.id.deviceInfo);
        Dialog info = dialog();
        // The info dialog's fields are read through its decor view: the name, version 1.17 and
        // both group names joined by a comma.
        assertEquals("Desk light", text(info.getWindow().getDecorView(), R.id.tv_device_info_name));
        assertEquals("1.17", text(info.getWindow().getDecorView(), R.id.tv_device_info_version));
        assertEquals("group01,group02", text(info.getWindow().getDecorView(), R.id.tv_device_info_group));
        tap(info, R.id.dialog_title_back);

        light(1).performLongClick();
        tap(dialog(), R.id.opDialogRename);
        Dialog rename = dialog();
        ((EditText) rename.findViewById(R.id.choose_name_text)).setText("Reading lamp, left side");
        tap(rename, R.id.dialog_rename_confirm);
        idle(500);
        assertEquals("Reading lamp, left side", StandInLights.light("00:02").name);
        assertEquals(controller.get().getString(R.string.edit_device_name_success), LightsHost.lastToast());
        assertEquals("Reading lamp, left side", text(light(1), R.id.tv_device_name));

        // Row 3 is 00:04. Picking chooseGroup row 1 moves it into group 2, which is logged as
        // "groups 2" and raises group02's member count to 3.
        light(3).performLongClick();
        tap(dialog(), R.id.opDialogEdit);
        Dialog groups = dialog();
        ((RecyclerView) groups.findViewById(R.id.chooseGroup)).getChildAt(1).performClick();
        tap(groups, R.id.dialog_group_edit_confirm);
        assertEquals(2, StandInLights.light("00:04").groupId);
        assertTrue(StandInLights.log().contains("00:04 groups 2"));
        assertEquals("3", text(group(2), R.id.tv_group_item));
    }

    @Test
    public void tapSelectsAGroupForTheLedAndDeleteClearsOnlyItsMembers() {
        // the grid: add item, group01 (00:01, 00:02), group02 (00:02, 00:03)
        assertEquals("group01", text(group(1), R.id.tv_group_name));
        group(1).performClick();
        idle(100);
        // A tap makes the group the control target: group id 1, with the control MAC cleared to
        // empty.
        assertEquals(1, BLEService.getInstance().getControlGroupId());
        assertEquals("", BLEService.getInstance().getControlDeviceMac());
        // the CCT tab's LED button switches the group's two lights and leaves the others
        controller.get().findViewById(R.id.light_tab_cct).performClick();
        idle(200);
        View led = controller.get().getSupportFragmentManager().getFragments().get(1).requireView().findViewById(R.id.btn_led_on);
        boolean on = !led.isSelected();
        led.performClick();
        idle(500);
        assertEquals(on, StandInLights.light("00:01").ledOn);
        assertEquals(on, StandInLights.light("00:02").ledOn);
        // 00:03 is only in group02, so no LED entry for it may appear.
        assertFalse(StandInLights.log().toString().contains("00:03 LED"));
        controller.get().findViewById(R.id.light_tab_mesh).performClick();
        idle(200);

        // Deleting group01 must change only its members. 00:01 falls to group 0, while 00:02 and
        // 00:03 keep group 2, and neither 00:03 nor 00:04 is sent a groups command.
        group(1).performLongClick();
        tap(dialog(), R.id.opDialogDelete);
        idle(500);
        assertEquals(0, StandInLights.light("00:01").groupId);
        assertEquals(2, StandInLights.light("00:02").groupId);
        assertEquals(2, StandInLights.light("00:03").groupId);
        assertFalse(StandInLights.log().contains("00:03 groups 3"));
        assertFalse(StandInLights.log().toString().contains("00:04 groups"));
    }

    @Test
    public void createRenameAndFillAGroupUpToEight() {
        // Tapping the add item opens the create dialog. The new group lands at grid index 3 and,
        // as asserted, gets group id 4.
        group(0).performClick();
        Dialog create = dialog();
        ((EditText) create.findViewById(R.id.choose_group_name_text)).setText("Kitchen");
        tap(create, R.id.dialog_create_group_confirm);
        assertEquals("Kitchen", text(group(3), R.id.tv_group_name));
        assertEquals(4, mesh.getGroupList().get(3).getGroupId());

        group(2).performLongClick();
        tap(dialog(), R.id.opDialogRename);
        Dialog rename = dialog();
        ((EditText) rename.findViewById(R.id.choose_name_text)).setText("Wall");
        tap(rename, R.id.dialog_rename_confirm);
        assertEquals("Wall", text(group(2), R.id.tv_group_name));

        group(3).performLongClick();
        tap(dialog(), R.id.opDialogEdit);
        Dialog members = dialog();
        ((RecyclerView) members.findViewById(R.id.add_group_fragment_device_list)).getChildAt(3).performClick();
        idle(100);
        tap(members, R.id.dialog_add_group_confirm);
        idle(500);
        assertEquals(4, StandInLights.light("00:04").groupId);
        assertTrue(StandInLights.log().contains("00:04 groups 4"));

        // names survive a rebuild of the grid from the lights
        mesh.updateGroupListData(mesh.generateGroupListData());
        assertEquals("Wall", mesh.getGroupList().get(2).getGroupName());
        assertEquals("Kitchen", mesh.getGroupList().get(3).getGroupName());

        // Five more groups make nine entries: the add item plus eight groups. A further tap on the
        // add item then only shows tip_max_group.
        for (int i = 4; i <= 8; i++) {
            mesh.performCreateNativeGroup("Group " + i);
        }
        idle(100);
        assertEquals(9, mesh.getGroupList().size());
        group(0).performClick();
        idle(100);
        assertEquals(controller.get().getString(R.string.tip_max_group), LightsHost.lastToast());
    }
}
