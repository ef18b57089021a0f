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
public class FragmentMeshGroupsTest {
    private ActivityController<MainActivity> controller;
    private FragmentMesh mesh;

    @Before
    public void setUp() {
        LightsHost.install(RuntimeEnvironment.getApplication());
        controller = LightsHost.connectedMain();
        mesh = (FragmentMesh) controller.get().getSupportFragmentManager().getFragments().get(0);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private View light(int index) {
        return ((RecyclerView) mesh.requireView().findViewById(R.id.rvDeviceList)).getChildAt(index);
    }

    private View group(int index) {
        return ((RecyclerView) mesh.requireView().findViewById(R.id.rvGroup)).getChildAt(index);
    }

    private static Dialog dialog() {
        idle(100);
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle(300);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void tapSelectsAGroupForTheLedAndDeleteClearsOnlyItsMembers() {
        // the grid: add item, group01 (00:01, 00:02), group02 (00:02, 00:03)
        assertEquals("group01", text(group(1), R.id.tv_group_name));
        group(1).performClick();
        idle(100);
        assertEquals(1, BLEService.getInstance().getControlGroupId());
        assertEquals("", BLEService.getInstance().getControlDeviceMac());
        controller.get().sendSetLedStateData(false);
        idle(500);
        assertFalse(StandInLights.light("00:01").ledOn);
        assertFalse(StandInLights.light("00:02").ledOn);
        assertTrue(StandInLights.light("00:03").ledOn);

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
