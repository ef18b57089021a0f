/*
 * Robolectric tests of the recordings screen. Each test creates files in a muxer folder in
 * external storage, starts FileListActivity, and drives its RecyclerView by clicking cells and the
 * delete button. positionOf finds a file's adapter position through the activity's fileList. cell
 * lays the list out before fetching the view at that position, so each check calls cell again
 * instead of keeping an old view.
 */
package com.velmetec.videotrans.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.device.DeviceOnWifi.await;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.velmetec.videotrans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {

    /**
     * The test fails instead of returning when the file already exists, because createNewFile then
     * returns false.
     */
    private static File make(File dir, String name) throws Exception {
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        return file;
    }

    private static int positionOf(FileListActivity activity, File file) {
        // Looks the file up by equality in the activity's own list, so the test does not depend on
        // the order the screen sorts files into.
        int position = activity.fileList.indexOf(file);
        if (position < 0) throw new AssertionError(file + " not listed");
        return position;
    }

    private static View cell(RecyclerView list, int position) {
        // A fixed 720 × 1280 measure and layout gives the list room to bind its cells; without it
        // findViewHolderForAdapterPosition finds no holder and returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsRecordingsOpensOneAndDeletesTheSelected() throws Exception {
        File muxer = new File(Environment.getExternalStorageDirectory(), "muxer");
        // mkdirs returns false when the folder is already there, so this fails unless the test
        // starts with no folder.
        assertTrue(muxer.mkdirs());
        File video = make(muxer, "clip.mp4");
        File photo = make(muxer, "shot.jpg");

        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_file);
        assertEquals(2, list.getAdapter().getItemCount());
        // Only the .mp4 cell shows the play mark; the .jpg keeps the slot INVISIBLE rather than
        // GONE.
        assertEquals(View.VISIBLE, cell(list, positionOf(activity, video)).findViewById(R.id.iv_play).getVisibility());
        assertEquals(View.INVISIBLE, cell(list, positionOf(activity, photo)).findViewById(R.id.iv_play).getVisibility());

        cell(list, positionOf(activity, photo)).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("content", view.getData().getScheme());

        Button delete = activity.findViewById(R.id.btn_delete);
        // The first press enters selection mode and relabels the button to confirm; the second
        // press, after a cell is picked, deletes.
        delete.performClick();
        assertEquals(activity.getString(R.string.btn_confirm), delete.getText().toString());
        cell(list, positionOf(activity, video)).performClick();
        assertEquals(View.VISIBLE, cell(list, positionOf(activity, video)).findViewById(R.id.iv_cover).getVisibility());
        delete.performClick();
        // The file is removed off the test thread, so this waits up to 100 × 20 ms = 2 s for it to
        // vanish, then gives the main looper 100 ms to apply the list and button updates.
        for (int i = 0; i < 100 && video.exists(); i++) Thread.sleep(20);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertFalse(video.exists());
        assertTrue(photo.exists());
        assertEquals(activity.getString(R.string.btn_delete), delete.getText().toString());
        assertEquals(1, list.getAdapter().getItemCount());
        // The video tap in selection mode only marked it; no viewer was started.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }

    @Test
    public void aFolderGoneBeforeTheDeleteLeavesAnEmptyList() throws Exception {
        File muxer = new File(Environment.getExternalStorageDirectory(), "muxer");
        assertTrue(muxer.mkdirs());
        File video = make(muxer, "clip.mp4");
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_file);
        Button delete = activity.findViewById(R.id.btn_delete);
        delete.performClick();
        // Marks the only file before its folder is removed underneath the screen.
        cell(list, 0).performClick();
        assertTrue(video.delete() && muxer.delete()); // by another app
        delete.performClick();
        // Deleting a file that is already gone still ends with an emptied list.
        await(() -> list.getAdapter().getItemCount() == 0);
    }
}
