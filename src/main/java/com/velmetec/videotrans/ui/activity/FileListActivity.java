/*
 * Shows the files in the muxer folder on external storage as a grid of thumbnails; tapping a file
 * opens it in a viewer app or, in delete mode, marks it. The adapter shares fileList with
 * loadData, delFiles holds the absolute paths of marked files, and isDel switches both click and
 * bind behaviour. The delete button's label drives the mode: the first press enters delete mode,
 * and the second deletes the marked files on an IO thread and reloads the folder.
 */
package com.velmetec.videotrans.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.UriUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.lib.base.BaseActivity;
import com.velmetec.videotrans.lib.utils.ImageDisplayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FileListActivity extends BaseActivity {
    /**
     * This is the adapter's backing list; loadData refills this same object in place, and the
     * deletion path puts a new list on both the field and the adapter.
     */
    List<File> fileList = new ArrayList<>();
    RecyclerView rvFile;
    BaseQuickAdapter<File, BaseViewHolder> mAdapter;
    boolean isDel = false;
    /**
     * Holds the absolute paths of files marked while isDel is true; because it is a set, a second
     * tap on the same file removes it.
     */
    HashSet<String> delFiles = new HashSet<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_file_list;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {       
        BarUtils.setStatusBarColor(this,getResources().getColor(R.color.colorPrimaryDark));
        super.onCreate(savedInstanceState);
        //隐藏底部虚拟按键
        BarUtils.setNavBarVisibility(this,false);
    }

    @Override
    public void loadData()
    {
        fileList.clear();
        final File paent = new File(Environment.getExternalStorageDirectory(), "muxer");
        // A missing folder leaves fileList empty.
        if (!paent.exists()) return;
        for (File child : paent.listFiles()) {
            fileList.add(child);
        }
        LogUtils.e("FileListActivity =====dev=====,initData():fileList="+fileList+",paent="+paent.getAbsolutePath());
    }

    @Override
    public void initView() {        
        rvFile = findViewById(R.id.rv_file);
        // The grid uses six columns in landscape and three in portrait, fixed when the view is
        // built.
        rvFile.setLayoutManager(new GridLayoutManager(mContext, ScreenUtils.isLandscape()?6:3));
        // With no item animator, toggling a mark through notifyItemChanged redraws the row without
        // a change animation.
        rvFile.setItemAnimator(null);
        mAdapter = new BaseQuickAdapter<File, BaseViewHolder>(R.layout.item_file, fileList) {
            @Override
            protected void convert(BaseViewHolder helper, File item) {                
                ImageDisplayUtils.displayThumb(((ImageView) helper.getView(R.id.iv_thumb)), item.getAbsolutePath());
                // This is a suffix check only: a path such as clip.mp4 shows the play icon, and
                // photo.jpg does not.
                if (item.getAbsolutePath().endsWith("mp4")) {                    
                    helper.setVisible(R.id.iv_play, true);
                } else {                    
                    helper.setVisible(R.id.iv_play, false);
                }
                // The cover overlay shows that a file is marked; outside delete mode it is always
                // hidden, even if delFiles still holds paths from the last deletion.
                if (isDel) 
                {
                    if (delFiles.contains(item.getAbsolutePath()))
                    {                        
                        helper.setVisible(R.id.iv_cover, true);
                    } else {                        
                        helper.setVisible(R.id.iv_cover, false);
                    }                    
                }else {
                    helper.setVisible(R.id.iv_cover, false);
                }
            }
        };
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (fileList.size() <= 0) return;
                String res = fileList.get(position).getAbsolutePath();
                // In delete mode a tap toggles the path in delFiles and rebinds only that row;
                // otherwise the tap opens the file.
                if (isDel)
                {
                    if (delFiles.contains(res)) {
                        delFiles.remove(res);
                    }else{
                        delFiles.add(res);
                    }
                    mAdapter.notifyItemChanged(position);
                }else{
                    viewPhotoOrVideo(res);
                }
                
                LogUtils.e("FileListActivity =====dev=====,onItemClick():position="+position);
            }
        });
        rvFile.setAdapter(mAdapter);
    }


    private void viewPhotoOrVideo(String imagePath) {
        boolean isVideo = imagePath.endsWith("mp4");
        Intent actionView = new Intent(Intent.ACTION_VIEW);
        actionView.addCategory(Intent.CATEGORY_DEFAULT);
        // The read-grant flag lets the receiving app read the Uri built by UriUtils.file2Uri, and
        // NEW_TASK lets the viewer start in its own task.
        actionView.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        actionView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri photoURI = UriUtils.file2Uri(new File(imagePath));
        // The MIME type uses the same mp4 suffix test as the play icon, so any other file is
        // offered to image viewers.
        if (isVideo) {
            actionView.setDataAndType(photoURI, "video/*");
        } else {
            actionView.setDataAndType(photoURI, "image/*");
        }
        startActivity(actionView);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_delete:
                Button btn_delete = (Button) view;
                // The button's current label is the mode state: the delete text means enter
                // selection, and the confirm text means carry out the deletion.
                if (btn_delete.getText().equals(getString(R.string.btn_delete)))
                {
                    btn_delete.setText(R.string.btn_confirm);
                    isDel = true;
                    // Marks from an earlier round are cleared, and notifyDataSetChanged rebinds
                    // every row so the covers show the new, empty selection.
                    delFiles.clear();
                    mAdapter.notifyDataSetChanged();
                }else if(btn_delete.getText().equals(getString(R.string.btn_confirm))){
                    btn_delete.setText(R.string.btn_delete);
                    // isDel goes false before the work starts, so taps during the deletion open
                    // files instead of toggling marks.
                    isDel = false;
                    showLoadingDialog();
                    ThreadUtils.getIoPool().execute(()->
                    {
                        // The loop walks a list copy of the marked paths rather than the set
                        // itself.
                        List<String> delFileTemp = new ArrayList<>(delFiles);
                        for (int index = 0; index<delFileTemp.size(); index++)
                        {
                            File file = new File(delFileTemp.get(index));
                            file.delete();
                        }
                        dismissLoadingDialog();
                        // A new list is built off the UI thread and then handed to the field and
                        // the adapter on the UI thread, so they share the same list again. A
                        // missing folder gives an empty list.
                        List<File> files = new ArrayList<>();
                        File[] listFiles = new File(Environment.getExternalStorageDirectory(), "muxer").listFiles();
                        for (File file : listFiles != null ? listFiles : new File[0]) {
                            files.add(file);
                        }
                        runOnUiThread(()->mAdapter.setNewData(fileList = files));
                    });
                }
                break;
        }
    }
}
