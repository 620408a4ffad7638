/*
 * Shows the photos found under a fixed folder on external storage as a list of day albums, newest
 * first, each drawn as a four-column grid, and lets the user select and delete them. initAlbumList
 * walks the folder tree and collects the distinct first-8-character name prefixes, and sortList
 * orders them in descending order. AlbumListAdapter builds one PhotoGridAdapter per row on demand
 * and caches it by row position in mAlbumAdapterList. Each PhotoGridAdapter rescans the tree for
 * its album's files and adds them to mTotalFileCount, while clicks and the recive* methods change
 * MediaFile flags and mSelectCount and report the state to the host MainActivity.
 */
package com.dorlavia.dvr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorlavia.dvr.MyVideoThumbLoader.MainApplication;
import com.dorlavia.dvr.qx704.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AlbumGridFragment extends Fragment {
    final static String TAG = "AlbumGridViewFragment";
    private static final String STATE_SAVE_IS_HIDDEN = "STATE_SAVE_IS_HIDDEN";
    /**
     * Root scanned both by initAlbumList and by every PhotoGridAdapter; files in subfolders are
     * included.
     */
    static final String path = Environment.getExternalStorageDirectory() + "/SkyDVR/DVRPhoto";

    private ListView mAlbumList;
    private List<String> mAlbumDataList;
    /**
     * Grid adapters keyed by album row position and built lazily, so the files of albums not yet
     * shown or touched are not yet counted in mTotalFileCount.
     */
    private Map<Integer,PhotoGridAdapter> mAlbumAdapterList = new LinkedHashMap<Integer, PhotoGridAdapter>();
    private AlbumListAdapter mListAdapter;
    private TextView mNoFileText = null;
    private ImageView mNoFilePic = null;

    /**
     * mClick is copied into each grid adapter and decides whether checkboxes show; mIsEdit makes
     * refresh do nothing while selecting.
     */
    private Boolean mClick = false;
    private Boolean mIsEdit = false;

    /**
     * mSelectCount counts flagged photos; mTotalFileCount counts photos loaded by the grid
     * adapters built so far, and when the two are equal the host is put in select-all mode.
     */
    private int mSelectCount = 0;
    private int mTotalFileCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // After a restore from saved state, the fragment hides itself through a new transaction.
        if (savedInstanceState != null) {
            boolean isSupportHidden = savedInstanceState.getBoolean(STATE_SAVE_IS_HIDDEN);
            android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.hide(this);
            ft.commit();
        }

        rootView = inflater.inflate(R.layout.album_list, container, false);
        mNoFileText = (TextView)rootView.findViewById(R.id.tv_no_album_file);
        mNoFilePic = (ImageView)rootView.findViewById(R.id.no_file_pic);
        mAlbumList = (ListView)rootView.findViewById(R.id.lv_album_list);
        mAlbumDataList = new ArrayList<String>();
        // The album keys must be filled and sorted before the adapter is attached, because row
        // adapters read mAlbumDataList by position.
        initAlbumList(path);
        sortList(mAlbumDataList);
        mListAdapter = new AlbumListAdapter(getActivity());
        mAlbumList.setAdapter(mListAdapter);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_SAVE_IS_HIDDEN, isHidden());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "本地照片刷新！");
    }
    
    /**
     * Enters edit mode; the click flag reaches each grid adapter when the list redraws its rows,
     * since getView copies it across.
     */
    public void reciveSelect(boolean click){
        mClick = click;
        mIsEdit = true;
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHiddenChanged(boolean state){
        super.onHiddenChanged(state);
    }

    /**
     * Leaves edit mode and clears every flag and the selection count through
     * reciveSelectAll(false).
     */
    public void reciveCancle(boolean click){
        mClick = click;
        mIsEdit = false;
        reciveSelectAll(false);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Albums and photos are walked from the last index down, so removing a photo does not shift
     * entries not yet visited. With ok false nothing is deleted and only the selection state and
     * host buttons are reset. A photo leaves its list and the total only when File.delete
     * succeeds, and getGridAdapter builds any missing album adapter here, which also loads and
     * counts its files.
     */
    public void reciveDelete(boolean ok){
        for(int i = mAlbumDataList.size() - 1; i >= 0; i--)
        {
            PhotoGridAdapter gridAdapter = mListAdapter.getGridAdapter(i);
            if(ok){
                List<MediaFile> photoList = gridAdapter.getMemberList();
                for(int j = photoList.size() - 1; j > -1; j--){
                    if(photoList.get(j).getFlag()){
                        File file = new File(photoList.get(j).getPath());
                        if(file.delete()){
                            photoList.remove(j);
                            mTotalFileCount--;
                        }
                    }
                    gridAdapter.notifyDataSetChanged();
                }
            }
        }
        mSelectCount = 0;
        ((MainActivity)getActivity()).changeSelectMode(false);
        ((MainActivity)getActivity()).changeDeleteEnable(false);
        mListAdapter.notifyDataSetChanged();

        // Once the last photo is gone, the empty-state views come back and the host disables
        // editing.
        if(mTotalFileCount == 0) {
            mNoFileText.setVisibility(View.VISIBLE);
            mNoFilePic.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).changeEditEnable(false);
        }
    }

    /**
     * With check true, only photos not yet flagged are flagged and counted, so a second call does
     * not double mSelectCount; with false, every flag is cleared and the count is set to zero
     * after the loop. Every album's adapter is created if missing, so all files get loaded and
     * counted.
     */
    public void reciveSelectAll(boolean check){
        for(int i = 0; i <= mAlbumDataList.size() - 1; i++){
            PhotoGridAdapter gridAdapter = mListAdapter.getGridAdapter(i);
            List<MediaFile> photoList = gridAdapter.getMemberList();
            if(check==true)
            {
                for(int j = 0;j<photoList.size(); j++){
                    if(photoList.get(j).getFlag()==false){
                        photoList.get(j).setFlag(true);
                        mSelectCount++;
                        ((MainActivity) getActivity()).changeDeleteEnable(true);
                    }
                }
                gridAdapter.notifyDataSetChanged();
            }
            else
            {
                for(int j = 0;j<photoList.size(); j++){
                    photoList.get(j).setFlag(false);
                }
                gridAdapter.notifyDataSetChanged();
            }
        }
        if(!check){
            mSelectCount = 0;
            ((MainActivity) getActivity()).changeDeleteEnable(false);
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing while editing or before onCreateView has made the list adapter. Clearing
     * mAlbumAdapterList drops the cached grid adapters, so each row's photos are reloaded from
     * disk and mTotalFileCount is rebuilt from zero as rows ask for them.
     */
    public void refresh(){
        if(!mIsEdit){
            if(mListAdapter != null) {
                MainApplication.getInstance().initImageLoader();
                mSelectCount = 0;
                mTotalFileCount = 0;
                mAlbumAdapterList.clear();
                mAlbumDataList.clear();
                initAlbumList(path);
                sortList(mAlbumDataList);
                mListAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Recursive scan in which each matching image file adds the first 8 characters of its name as
     * an album key, so names must be at least 8 characters long or substring throws. For a name
     * shaped "yyyyMMdd_HHmmss.jpg" the key is "yyyyMMdd". Extensions are compared in lower case,
     * so ".JPG" also counts.
     */
    private void initAlbumList(String path){
        File file = new File(path);
        if (file.isFile()) {
            if (path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg")
                    || path.toLowerCase().endsWith(".bmp") || path.toLowerCase().endsWith(".png")){
                String time = file.getName();
                String dateString = time.substring(0, 8);
                if(mAlbumDataList.isEmpty()){
                    mAlbumDataList.add(dateString);
                }else {
                    // Searches backwards for an existing key; i ends at -1 only when no entry
                    // matches, so each key is stored once.
                    int i;
                    for (i = mAlbumDataList.size() - 1; i >= 0; i--) {
                        if (mAlbumDataList.get(i).equals(dateString)) {
                            break;
                        }
                    }
                    if (i < 0) {
                        mAlbumDataList.add(dateString);
                    }
                }
            }
        }else if (file.isDirectory()) {
            File[] files = file.listFiles();
            // Entries are sorted by path and then visited from the end, so higher names are
            // reached first.
            Arrays.sort(files);
            int i;
            for(i = files.length - 1; i >= 0; i--){
                initAlbumList(files[i].getAbsolutePath());
            }
        }
        // On the call from onCreateView, mListAdapter is still null here; the real adapter is
        // attached once it has been created.
        if(!mAlbumDataList.isEmpty())
        {
            mAlbumList.setAdapter(mListAdapter);
        }
    }
    /**
     * 排序算法
     */
    private void sortList(List<String> list) {
        // 排序(降序)
        Collections.sort(list,new Comparator<String>() {
            @Override
            public int compare(String str1, String str2) {
                // Reversed string order; for fixed-width "yyyyMMdd" keys this puts the newest day
                // first, so "yyyy0102" comes before "yyyy0101".
                return str2.compareTo(str1);
            }
        });

        // 判断是否为空
        if (mAlbumDataList.isEmpty()){
            // Empty state: the no-file text and picture show and the host disables its edit
            // control; the casts require the host activity to be MainActivity.
            mNoFileText.setVisibility(View.VISIBLE);
            mNoFilePic.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).changeEditEnable(false);
        } else{
            mNoFileText.setVisibility(View.GONE);
            mNoFilePic.setVisibility(View.GONE);
            ((MainActivity)getActivity()).changeEditEnable(true);
        }
    }

    private class AlbumListAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;

        public AlbumListAdapter(Context context){
            this.layoutInflater = LayoutInflater.from(context);
        }

        /**
         * Returns the cached adapter for an album index, or builds and caches one; building loads
         * that album's photos into mTotalFileCount, and the new adapter takes the current mClick.
         */
        public PhotoGridAdapter getGridAdapter(int index){
            if(mAlbumAdapterList.get(index) == null){
                PhotoGridAdapter photoGridAdapter = new PhotoGridAdapter(getActivity(),index);
                photoGridAdapter.mClick = mClick;
                mAlbumAdapterList.put(index,photoGridAdapter);
                return photoGridAdapter;
            }else{
                return mAlbumAdapterList.get(index);
            }
        }

        @Override
        public int getCount() {
            if(mAlbumDataList != null)
                return mAlbumDataList.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return mAlbumDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = layoutInflater.inflate(R.layout.album_gridview,parent,false);
            }
            // Row views are reused, so the adapter and both listeners are set again on every call.
            MyGridView myGridView = (MyGridView)convertView.findViewById(R.id.gvPhotoMember);
            myGridView.setNumColumns(4);
            PhotoGridAdapter photoGridAdapter;
            // Uses the cached adapter when there is one and copies mClick into it either way, so a
            // change of edit mode shows on the next redraw.
            if(mAlbumAdapterList.get(position) == null){
                photoGridAdapter = new PhotoGridAdapter(getActivity(),position);
                photoGridAdapter.mClick = mClick;
                mAlbumAdapterList.put(position,photoGridAdapter);
                myGridView.setAdapter(photoGridAdapter);
            }else{
                photoGridAdapter = mAlbumAdapterList.get(position);
                photoGridAdapter.mClick = mClick;
                myGridView.setAdapter(photoGridAdapter);
            }

            myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

                    CheckBox cb = (CheckBox) view.findViewById(R.id.cb_checkbox);

                    // A visible checkbox means edit mode, and the click toggles the photo's flag
                    // and the count. For example, with 3 photos loaded and 2 selected, checking
                    // the third makes mSelectCount 3, equal to mTotalFileCount, so select-all mode
                    // turns on; unchecking any photo turns it off, and at 0 the delete button is
                    // disabled.
                    if (cb.getVisibility() == View.VISIBLE) {
                        cb.setChecked(!cb.isChecked());
                        mAlbumAdapterList.get(position).getMemberList().get(index).setFlag(cb.isChecked());
                        if (cb.isChecked()) {
                            mSelectCount++;
                            ((MainActivity) getActivity()).changeDeleteEnable(true);
                            if (mSelectCount == mTotalFileCount){
                                ((MainActivity) getActivity()).changeSelectMode(true);
                            }
                        } else {
                            mSelectCount--;
                            if (mSelectCount == 0) {
                                ((MainActivity) getActivity()).changeDeleteEnable(false);
                            }
                            ((MainActivity) getActivity()).changeSelectMode(false);
                        }
                    } else {
                        // Outside edit mode, the click opens ShowBigImage with the photo's file
                        // path under "url".
                        MediaFile md = (MediaFile) parent.getItemAtPosition(index);
                        Intent intent = new Intent(getActivity(), ShowBigImage.class);
                        String url = md.getPath();
                        Log.d("alex", "url: " + url);
                        intent.putExtra("url", url);
                        getActivity().startActivity(intent);
                    }
                }
            });

            myGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
                    ((MainActivity)getActivity()).outsideChangeBtnEdit();
                    // A long press enters edit mode and selects the pressed photo, counted once; no
                    // click follows to toggle it.
                    if(!mAlbumAdapterList.get(position).getMemberList().get(index).getFlag())
                        mSelectCount++;
                    mAlbumAdapterList.get(position).getMemberList().get(index).setFlag(true);
                    ((MainActivity)getActivity()).changeDeleteEnable(true);
                    // As with clicks, select-all mode turns on when every loaded photo is
                    // selected.
                    if(mSelectCount == mTotalFileCount){
                        ((MainActivity)getActivity()).changeSelectMode(true);
                    }
                    return true;
                }
            });

            LinearLayout linearLayout = (LinearLayout)convertView.findViewById(R.id.ll_album_title);
            TextView album_name = (TextView)convertView.findViewById(R.id.tv_album_data);
            // The title row is hidden when the album has no photos left, as after all of them were
            // deleted.
            if(mAlbumAdapterList.get(position)!=null){
                if(mAlbumAdapterList.get(position).getMemberList().isEmpty()){
                    linearLayout.setVisibility(View.GONE);
                }
                else {
                    linearLayout.setVisibility(View.VISIBLE);
                    // The key is compared with today's date in the same "yyyyMMdd" form to show
                    // the "today" string instead.
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                    String now = df.format(new Date());
                    if (mAlbumDataList.get(position).equals(now)) {
                        album_name.setText(getResources().getString(R.string.today));
                    } else{
                        // Other days are shown in an English month-name style when the default
                        // language is English and in a Chinese year-month-day style otherwise; a
                        // parse failure only prints the stack trace.
                        if (Locale.getDefault().getLanguage().endsWith("en"))
                        {
                            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
                            try {
                                album_name.setText(sdf.format(df.parse(mAlbumDataList.get(position).substring(0, 8))));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日");
                            try {
                                album_name.setText(sdf.format(df.parse(mAlbumDataList.get(position).substring(0, 8))));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * Holds one album's photos, found by scanning the whole folder tree at construction, and shows
     * them as thumbnails through the shared image loader with optional checkboxes.
     */
    private class PhotoGridAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private List<MediaFile> memberList;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private DisplayImageOptions options;
        /**
         * Set from the fragment's mClick by AlbumListAdapter; true shows the checkboxes.
         */
        public Boolean mClick = false;

        public PhotoGridAdapter(Context context, int position){
            this.layoutInflater = LayoutInflater.from(context);
            memberList = new ArrayList<MediaFile>();
            loadPhotos(memberList,path,position);
            // The image loader is set up here if the application has not done so yet; until it is,
            // getView skips the thumbnail.
            if(!imageLoader.isInited()){
                MainApplication.getInstance().initImageLoader();
            }
            // Thumbnails are cached in memory and on disk and decoded with an integer sample size,
            // and an empty or failing URI shows the placeholder drawable.
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.img_nopic_01)
                    .showImageOnFail(R.drawable.img_nopic_01)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .build();
        }

        public List<MediaFile> getMemberList(){
            return memberList;
        }

        /**
         * A file joins the album when its name contains the album key anywhere, not only at the
         * start, and each one added raises mTotalFileCount. Walking in descending path order puts
         * higher names first.
         */
        private void loadPhotos(List<MediaFile> photoList,String path,int position){
            String albumname = mAlbumDataList.get(position);
            File file = new File(path);
            if (file.isFile()) {
                if (path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg")
                        || path.toLowerCase().endsWith(".bmp") || path.toLowerCase().endsWith(".png")){
                    if (file.getName().indexOf(albumname) != -1)
                    {
                        MediaFile mfile = new MediaFile(path);
                        photoList.add(mfile);
                        mTotalFileCount++;
                    }
                }
            }else if (file.isDirectory()) {
                File[] files = file.listFiles();
                Arrays.sort(files);
                int i;
                for(i = files.length - 1; i >= 0; i--){
                    loadPhotos(photoList,files[i].getAbsolutePath(),position);
                }
            }
        }

        @Override
        public int getCount() {
            return memberList.size();
        }

        @Override
        public Object getItem(int position) {
            return memberList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView = layoutInflater.inflate(R.layout.album_grid_item,parent,false);
            }
            MediaFile md = memberList.get(position);
            ImageView imageView = (ImageView)convertView.findViewById(R.id.iv_fileImage);
            final CheckBox cb = (CheckBox)convertView.findViewById(R.id.cb_checkbox);
            if(imageLoader.isInited()){
                imageLoader.displayImage("file://"+md.getPath(),imageView,options);
            }

            // The checkbox mirrors the stored flag, so a selection survives view reuse while
            // scrolling.
            cb.setChecked(memberList.get(position).getFlag());
            cb.setVisibility(View.VISIBLE);
            if(mClick){
                cb.setVisibility(View.VISIBLE);
            }
            else{
                cb.setVisibility(View.GONE);
            }
            TextView textView = (TextView)convertView.findViewById(R.id.tv_album_name);
            // Takes the file name, in whichever folder under path, and drops the last 4 characters
            // (a dot and a three-letter extension). For example, "yyyyMMdd_HHmmss.jpg" becomes
            // "yyyyMMdd_HHmmss", shown as "yyyy-MM-dd HH:mm:ss" with character 8 skipped; a name
            // with no time part is shown as it is.
            String date = md.getPath().substring(md.getPath().lastIndexOf(File.separator)+1,md.getPath().length() - 4);
            textView.setText(date.length() < 15 ? date : date.substring(0,4)+"-"+date.substring(4,6)+"-"+date.substring(6,8)+" "
                            +date.substring(9,11)+":"+date.substring(11,13)+":"+date.substring(13,15));
            return convertView;
        }
    }
}
