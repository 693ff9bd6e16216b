/*
 * Shows the device's images and videos in a three-column grid, lets the user pick items, and
 * returns the picked file paths to the caller. PhotoModel loads the media and hands it to
 * PhotoInter, which fills the shared list and resets the selection. PhotoClick and the select-all
 * menu item edit selectMap and push it to the adapter. The button turns the selected positions
 * into paths and finishes with RESULT_OK.
 */
package com.cydedex.support.widget.photo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 相册
 *
 */

public class PhotoActivity extends BaseActivity implements View.OnClickListener{
    private List<LocalMedia> list= new ArrayList<> ();
    /**
     * Holds the selected grid positions: a key that is present means selected, its value is always
     * true, and each key is an index into list.
     */
    private HashMap<Integer,Boolean> selectMap= new HashMap<> ();
    private PhotoAdapter photoAdapter;
    private RecyclerView ph_ac_rlv;
    private Button mBt_all;
    protected Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_activity);
        // The views and the adapter must exist before the load starts, because the result callback
        // writes into the adapter.
        initView();
        // Load id 0 asks for images and videos together.
        PhotoModel.getInstance()
                .findFile(this, 0, new PhotoInter());
    }
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

    }

    private void initView() {
        mBt_all= (Button) findViewById(R.id.mBt_all);
        mBt_all.setOnClickListener(this);

        mToolbar = (Toolbar)findViewById(R.id.common_toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.item_image_photo));
        }

        ph_ac_rlv = (RecyclerView) this.findViewById(R.id.ph_ac_rlv);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        ph_ac_rlv.setLayoutManager(layoutManager);

        photoAdapter = new PhotoAdapter(this, list, R.layout.photo_adapter);
        photoAdapter.setOnItemClick(new PhotoClick());
        ph_ac_rlv.addItemDecoration(new SpaceItemDecoration(10));

        ph_ac_rlv.setAdapter(photoAdapter);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.mBt_all:
                List<String>  lists=new ArrayList();
                // Paths come out in the map's key order, not the order of tapping; with nothing
                // selected, an empty list is still returned as OK.
                for(Integer key:selectMap.keySet()){
                    lists.add(list.get(key).getPath());
                }

                Intent intent = new Intent();
                // The list is an ArrayList, so the cast to Serializable holds.
                intent.putExtra("result", (Serializable) lists);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    private class PhotoClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position= (Integer) v.getTag(R.string.recyclerview_position);
            // Tapping toggles: a selected position is removed, and any other position is added.
            if(selectMap.get(position)!=null){
                selectMap.remove(position);
            }else {
                selectMap.put(position,true);
            }
            // The adapter is given this same map object, so it also sees later edits.
            photoAdapter.setHashMap(selectMap);
            photoAdapter.notifyDataSetChanged();

        }
    }

    class PhotoInter implements PhotoInterface {
        @Override
        public void fileList(List<LocalMedia> photoList) {
            list.clear();
            list.addAll(photoList);
            // Positions from an earlier load no longer match the new list, so the selection is
            // dropped.
            selectMap.clear();
            photoAdapter.setListAnimator(list);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finish();

        }
        // Returns true for every key, so no key event reaches the superclass; only a first back
        // press, with repeat count 0, finishes.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 12, 0, getString(R.string.txt_all_select)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()){
            case 12:
                // Select all only adds: with 5 items and 2 picked it puts 0 through 4 and the map
                // reaches 5. When everything is already picked, nothing changes and nothing is
                // deselected.
                if(list.size()!=selectMap.size()){
                    for (int i=0;i<list.size();i++){
                        selectMap.put(i,true);
                    }

                    photoAdapter.setHashMap(selectMap);
                    photoAdapter.notifyDataSetChanged();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
