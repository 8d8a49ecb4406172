/*
 * Shows the cinemas that play one film, grouped by area in an expandable list, and lets the user
 * open a cinema's schedule and go on to seat selection or ticket purchase. onCreate takes a film
 * index, reads that film from the static DataCacheManagement caches, and starts two background
 * tasks. checkTask waits for the download manager to go idle, and loadCinemaByFilm polls the
 * cached cinema list, filters and rebuilds it, and installs a new adapter. A child click starts
 * loadCinemaSchedule, which fills the adapter's schedule fields and posts message 0 to msgHandler
 * to refresh and reselect the row. The fields poi, selectGroup and isFirstLoading carry the
 * selected position and the expand state between these steps, and a broadcast receiver reloads the
 * list when schedules are refreshed elsewhere.
 */
package com.qualatec.piaolala.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.alipay.BaseHelper;
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.ability.thread.DownloadTaskManager;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.ui.adapter.CinemasELEAdapter;
import com.qualatec.piaolala.ui.base.BaseActivity;
import com.qualatec.piaolala.ui.custom.SegmentedRadioGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for child clicks, group expansion, the filter dialog's buttons and the
 * segmented filter control, so all selection state lives in the fields below.
 */
@SuppressWarnings("unused")
public class CinemasByFilmActivity extends BaseActivity implements OnChildClickListener, OnGroupExpandListener, OnGroupClickListener, android.view.View.OnClickListener, OnCheckedChangeListener
{
  
    public ExpandableListView cinemasListView;
    public CinemasELEAdapter cinemasListAdapter;
    public JSONObject filmData;
    /**
     * url is the film picture address; it is only passed on to the seat selection screen.
     */
    public String filmName, filmId, url;
    public LinearLayout pLayout, nullDataLayout, showDataLayout, cinemaLayout;
    /**
     * Holds the running loadCinemaSchedule task, so that a click on another cinema can cancel the
     * previous load before starting a new one.
     */
    public AsyncTask LoadSTask;
    /**
     * selectGroup is -1 when no group is tracked, and -2 right after the first schedule load, to
     * force the other groups closed. selectItem is the film's index into
     * DataCacheManagement.hitFilmList, taken from the launching intent.
     */
    public int selectGroup = -1, selectItem;
    public ImageView filmImage;
    private LinearLayout checkCinema;
    private TextView checkCinemaTextView;
    private TextView price_text;
    public AlertDialog checkDialog;
    /**
     * isFirstLoading stays true from a list (re)load until the first schedule message arrives;
     * while it is true, onGroupExpand ignores expansions.
     */
    public boolean isLoadImage = false,  isFirstLoading = true,  isFirstEnter = true, isloadcertificater = false;
    /**
     * Records which distance option in the dialog is chosen: false is the 3 km option and true is
     * the 5 km option. It decides which option is highlighted.
     */
    private boolean isCooperation = false;
    /**
     * Group and child position of the last clicked cinema, or -1 and -1 when nothing is selected.
     * It is reset before every list reload, because the positions index into the rebuilt array.
     */
    public int[] poi =
    { -1, -1 };
    public View nowSelectView;
    public boolean isTaskCancel = false;
    /**
     * Tracks whether broadcastReceiver is registered, so registration and unregistering each
     * happen at most once.
     */
    private boolean isRegister = false;
    /**
     * Set while checkTask is running, so initData does not start a second one.
     */
    public boolean isCTask = false;
    public ViewGroup selectPlus;
    /**
     * Working copy of the cached cinema list. It is filtered in place by putting nulls into it,
     * then replaced with a compact rebuilt array that the adapter and loadCinemaSchedule index by
     * group and child position.
     */
    private JSONArray cinemasByFilm;
    /**
     * Filter mode chosen by the segmented control: 0 keeps every cinema, 1 drops cinemas whose
     * SEATSTATUS is "2", 2 drops those whose SEATSTATUS is "1", and 3 keeps only cinemas nearer
     * than cinemas_DISTANCE.
     */
    private int cinemaSearch = 0;
    /**
     * Radius compared with the BaseHelper distance in mode 3. The label text shows it in
     * kilometres.
     */
    private int cinemas_DISTANCE = 3;
    public ImageView pbar_in, pbar;
    SegmentedRadioGroup segmentText;
    private Handler mHandler = new Handler();

    /**
     * Runs on the main thread, because it is created during activity construction.
     * loadCinemaSchedule sends message 0 from its background thread so that the adapter refresh
     * and list changes happen on the UI thread.
     */
    private Handler msgHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 0:
                cinemasListAdapter.notifyDataSetChanged();
                // selectGroup is set before expandGroup is called below. If onGroupExpand runs for
                // that group, the value -2 (first load) makes it collapse every other group, while
                // -1 leaves the other groups open; either way the expanded group becomes
                // selectGroup.
                if (isFirstLoading)
                {
                    selectGroup = -2;
                    isFirstLoading = false;
                }
                else
                    selectGroup = -1;
                // expandGroup was set by loadCinemaSchedule to the clicked group's position.
                cinemasListView.expandGroup(cinemasListAdapter.expandGroup);
                // Runs the reselection as a separate step 50 ms later, after this message has been
                // handled and the data change has been queued.
                mHandler.postDelayed(mRunnable, 50);
                break;
            }
        }
    };
    private Runnable mRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // poi was set by onChildClick before the schedule task posted its message, so this
            // reselects the row whose schedule was just loaded.
            cinemasListView.setSelectedChild(poi[0], poi[1], true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The receiver is registered before any view exists. Its reload path uses the views and
        // fields that initData sets up.
        registerBroadcast();

        setContentView(R.layout.cinemas_byfilm);
        // Requires the launching intent to carry extras; if the selectItem key is missing, getInt
        // returns 0 and the first film in the list is used.
        selectItem = this.getIntent().getExtras().getInt("selectItem");
        // initData must run before initListener and the load task: both use the list view, the
        // adapter and pLayout that it creates.
        initData();
        initListener();
        new loadCinemaByFilm().execute("");
        // The segment listener is attached after the first load has started. Each later segment
        // change starts another load.
        segmentText = (SegmentedRadioGroup) findViewById(R.id.segment_text);
        segmentText.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A null appContext means the static caches this screen reads from are not available. The
        // screen shows a toast saying a serious error occurred and the app must restart, opens the
        // splash activity and closes itself.
        if (DataCacheManagement.appContext == null)
        {
            Toast.makeText(this, "非常抱歉，客户端发生严重错误，需要重启！", Toast.LENGTH_SHORT).show();
            UIManagementModule.startActivity(this, SplashActivity_New.class, null);
            this.close();
            return;
        }
    }

    public void initData()
    {
        // Every step sits inside one try. If the film lookup or any view cast throws, the
        // remaining fields stay null, which is why initListener and loadCinemaByFilm check for
        // null views.
        try
        {
            // optJSONObject returns null for an index out of range, and the next line then throws
            // into the catch below.
            filmData = DataCacheManagement.hitFilmList.optJSONObject(selectItem);
            filmName = filmData.optString("FILMNAME");
            filmId = filmData.optString("FILMID");
            url = filmData.optString("FILMPICURL");
            pLayout = (LinearLayout) this.findViewById(R.id.pLayout);
            // The Boolean tag on the progress layout means "already dismissed". It starts false;
            // checkTask and loadCinemaByFilm set it to true when they hide the layout.
            pLayout.setTag(false);
            ImageView pBar = (ImageView) this.findViewById(R.id.pbar);
            // The cast requires the pbar background to be an AnimationDrawable.
            final AnimationDrawable animationDrawable = (AnimationDrawable)pBar.getBackground();
            // The start call is posted to the view's queue rather than made directly in onCreate,
            // so it runs once the view is attached to a window.
            pBar.post(new Runnable()
            {
                public void run()
                {
                    animationDrawable.start();
                }
            });
            if (!isCTask)
            {
                isCTask = true;
                new checkTask().execute("");// 检测排期
            }
            nullDataLayout = (LinearLayout) findViewById(R.id.nullData);
            showDataLayout = (LinearLayout) findViewById(R.id.showData);
            cinemasListView = (ExpandableListView) findViewById(R.id.cinemasListView);
            // cinemasByFilm is still null here, because the load task has not run yet.
            // loadCinemaByFilm later replaces this adapter with one built on the rebuilt array.
            cinemasListAdapter = new CinemasELEAdapter(this, cinemasByFilm);        
            cinemasListView.setAdapter(cinemasListAdapter);
            TextView filmTitle = (TextView) findViewById(R.id.film_title);
            // Titles longer than four characters are cut to four plus "...". For example, a
            // six-character name shows its first four characters followed by "...", and a name of
            // four characters or fewer is shown unchanged.
            String filmStr= filmName.length()>4?filmName.substring(0,4)+"...":filmName;
            filmTitle.setText(filmStr);
            // cinemaLayout refers to the same nullData view as nullDataLayout.
            cinemaLayout = (LinearLayout) findViewById(R.id.nullData);
            checkCinema = (LinearLayout) this.findViewById(R.id.cinema_select_layout);
            checkCinemaTextView = (TextView) this.findViewById(R.id.cinema_select);
        } catch (Exception e)
        {
        }
    }

    public void initListener()
    {
        if (cinemasListView != null)
        {
            cinemasListView.setOnChildClickListener(this);
            cinemasListView.setOnGroupExpandListener(this);
        }
        // checkCinema is the distance selector row. It is shown only in filter mode 3, and tapping
        // it opens the 3 km / 5 km dialog.
        if (checkCinema != null)
            checkCinema.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showCheckDialog();
                }
            });
    }

    /**
     * Each child row is a ViewGroup: child 0 is the visible cinema row and child 1 is the schedule
     * panel. A click either hides an open panel, re-shows the panel of the cinema already loaded,
     * or loads a different cinema's schedule.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        selectPlus = (ViewGroup) ((ViewGroup) v).getChildAt(1);
        ViewGroup child = (ViewGroup) ((ViewGroup) v).getChildAt(0);

        // The panel is open, so the click closes it and restores the row's normal background and
        // the text colours kept as ColorStateLists in each TextView's tag. It also hides the row's
        // fifth child.
        if (selectPlus.isShown())
        {
            selectPlus.setVisibility(View.GONE);
            child.setBackgroundResource(R.drawable.cinemachilditem);
            TextView cn = (TextView) child.getChildAt(0);
            TextView ad = (TextView) child.getChildAt(1);
            cn.setTextColor((ColorStateList) cn.getTag());
            ad.setTextColor((ColorStateList) ad.getTag());
            child.getChildAt(4).setVisibility(View.GONE);
        }
        else
        {
            // The same cinema as the last click, with its panel closed: the adapter already holds
            // this cinema's schedule, so the panel is shown again without a reload.
            if (!isTaskCancel && poi[0] == groupPosition && poi[1] == childPosition)
            {
                selectPlus.setVisibility(View.VISIBLE);
                child.setBackgroundResource(R.drawable.green_down);
                TextView cn = (TextView) child.getChildAt(0);
                TextView ad = (TextView) child.getChildAt(1);
                cn.setTextColor(Color.WHITE);
                ad.setTextColor(Color.WHITE);
                cinemasListView.setSelectedChild(groupPosition, childPosition, true);
            }              
            else
            {
                // Cancelling the previous task stops its result from posting a refresh for a
                // cinema the user has moved away from.
                if (LoadSTask != null)
                {
                    LoadSTask.cancel(true);
                    LoadSTask = null;
                }
                isTaskCancel = false;
                // The arguments are passed as strings: the group position, the child position, the
                // film index, and "true" or "false" from the network check. The network flag
                // decides whether the cinema's TICKETS array is loaded.
                LoadSTask=new loadCinemaSchedule().execute(String.valueOf(groupPosition), String.valueOf(childPosition),String.valueOf(selectItem),String.valueOf(NetUtil.haveInternet(CinemasByFilmActivity.this, true)));
            }              
        }
        // The position is recorded after every branch, so the next click can compare against it
        // and mRunnable can reselect it.
        nowSelectView = v;
        poi[0] = groupPosition;
        poi[1] = childPosition;
        // Returning false leaves the click unconsumed.
        return false;
    }

    /**
     * Keeps at most one group open while the user browses. Example: with selectGroup 1, expanding
     * group 3 collapses every group except 3 and sets selectGroup to 3. Expanding group 3 again
     * while selectGroup is 3 sets it back to -1, and the next expansion then closes nothing.
     */
    @Override
    public void onGroupExpand(int groupPosition)
    {
        // Expansions made while a list load is in progress, including those from
        // loadCinemaByFilm's onPostExecute after a filter change, are ignored here.
        if (!isFirstLoading)
        {
            if (selectGroup != -1 && selectGroup != groupPosition)
            {
                for (int i = 0; i < cinemasListAdapter.getGroupCount(); i++)
                {
                    if (groupPosition != i)
                        cinemasListView.collapseGroup(i);
                }
            }
            if (selectGroup != groupPosition)
                selectGroup = groupPosition;
            else
                selectGroup = -1;
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
    {
        // Returning false leaves expanding and collapsing to the list's default handling.
        return false;
    }

    /**
     * Builds a small popup anchored under the distance selector, offering two radius options, with
     * the current one shown in green.
     */
    public void showCheckDialog()
    {
        AlertDialog.Builder builer = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.checkdialog, null);
        TextView allCinema = (TextView) view.findViewById(R.id.allcinema);
        TextView buyCinema = (TextView) view.findViewById(R.id.buycinema);
        // isCooperation false highlights the first option (3 km); true highlights the second (5
        // km).
        if (!isCooperation)
        {
            allCinema.setBackgroundColor(getResources().getColor(R.color.green));
            buyCinema.setBackgroundColor(getResources().getColor(R.color.trans_color));
        }
        else
        {
            buyCinema.setBackgroundColor(getResources().getColor(R.color.green));
            allCinema.setBackgroundColor(getResources().getColor(R.color.trans_color));
        }
        // Both options route to this activity's onClick, which dismisses the dialog and reloads
        // the list.
        allCinema.setOnClickListener(this);
        buyCinema.setOnClickListener(this);
        checkDialog = builer.create();
        // The dialog is shown first, and then its window content is replaced with the inflated
        // layout, so the custom view takes the place of the AlertDialog's own content.
        checkDialog.show();
        WindowManager.LayoutParams lParams = new WindowManager.LayoutParams();
        checkDialog.getWindow().setAttributes(lParams);
        checkDialog.getWindow().setContentView(view);
        Window w = checkDialog.getWindow();
        // A transparent window background leaves only the inflated layout visible.
        w.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams lp = w.getAttributes();
        // Offsetting by the selector row's height at top-right gravity places the popup just below
        // the right side of the screen's top area, where the selector sits.
        lp.y = checkCinema.getHeight();
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        w.setAttributes(lp);
        w.setWindowAnimations(R.anim.fade);
    }

    /**
     * Branches on resultCode rather than requestCode. Both screens started from here use request
     * code 0, so their results come back through this method too.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode)
        {
        // An order completed further down the flow: the success result is passed up to this
        // screen's caller and the screen closes.
        case DataCacheManagement.ISORDERSUCCESS:
            this.setResult(DataCacheManagement.ISORDERSUCCESS);
            this.finish();
            break;
        case DataCacheManagement.LOGIN_SUCCESS:// 进入购票
            // isReservation on the adapter picks the path. When it is true, the chosen showing is
            // opened in seat selection; otherwise the cinema's ticket list is opened in
            // CommodityActivity.
            if (cinemasListAdapter.isReservation)
            {
                // The returned data must carry "position" and "tag" extras; these identify which
                // showing in the loaded schedule was picked.
                int position = data.getExtras().getInt("position");
                String tag = data.getExtras().getString("tag");
                Bundle bundle = new Bundle();
                JSONArray selectSchedule;
                bundle.putInt("selectItem", selectItem);
                // Only the exact tag "today" selects today's showings and CURRENTDATE; any other
                // tag selects tomorrow's. Example: tag "today" with position 2 reads the third
                // entry of TODAYSTREAKS.
                if (tag.equals("today"))
                {
                    selectSchedule = cinemasListAdapter.cinemaSchedule.optJSONArray("TODAYSTREAKS");
                    bundle.putString("playdate", cinemasListAdapter.cinemaSchedule.optString("CURRENTDATE"));
                    bundle.putBoolean("isToday", true);
                }
                else
                {
                    selectSchedule = cinemasListAdapter.cinemaSchedule.optJSONArray("TOMOSTREAKS");
                    bundle.putString("playdate", cinemasListAdapter.cinemaSchedule.optString("TOMODATE"));
                    bundle.putBoolean("isToday", false);
                }
                // 封装数据，跳转
                bundle.putString("cinemaId", selectSchedule.optJSONObject(position).optString("CINEMAID"));
                bundle.putString("cinemaName", selectSchedule.optJSONObject(position).optString("CINEMANAME"));
                bundle.putString("hallId", selectSchedule.optJSONObject(position).optString("HALLID"));
                bundle.putString("shownum", selectSchedule.optJSONObject(position).optString("SHOWNUM"));
                bundle.putString("hallName", selectSchedule.optJSONObject(position).optString("HALLNAME"));
                bundle.putString("price", selectSchedule.optJSONObject(position).optString("SALEPRICE"));
                bundle.putString("playtime", selectSchedule.optJSONObject(position).optString("STREAKPLAYTIME"));
                bundle.putString("streakId", selectSchedule.optJSONObject(position).optString("STREAKID"));
                bundle.putString("filmType", selectSchedule.optJSONObject(position).optString("FILMTYPE"));
                bundle.putString("filmName", filmName);
                bundle.putString("filmId", filmId);
                bundle.putString("url", url);
                bundle.putString("markPrice", selectSchedule.optJSONObject(position).optString("MARKPRICE"));
                // The whole schedule is passed as a JSON string along with the picked index, so
                // the next screen can work with the other showings too.
                bundle.putString("schedules", cinemasListAdapter.cinemaSchedule.toString());
                bundle.putInt("selectP", position);
                UIManagementModule.startActivityForResult(this, SeatSelectionActivity.class, bundle, 0);
            }
            else
            {
            	Bundle bundle = new Bundle();
                // cinemaCertificates is the TICKETS array stored by loadCinemaSchedule, or null
                // when the network check failed. A null value given to put leaves CERTIFICATESLIST
                // out of the object.
                JSONObject certificatersListInfo= new JSONObject();
                try {
					certificatersListInfo.put("CINEMANAME", cinemasListAdapter.cinemaInformation.optString("CINEMANAME"));
					certificatersListInfo.put("CERTIFICATESLIST", cinemasListAdapter.cinemaCertificates);
					certificatersListInfo.put("CINEMACODE", cinemasListAdapter.cinemaInformation.optString("CINEMACODE"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
                bundle.putString("CERTIFICATESINFO", certificatersListInfo.toString());
                // CINEMATIP is read from the returned data, so the screen that returned
                // LOGIN_SUCCESS must supply it on this path.
                bundle.putString("CINEMATIP", data.getExtras().getString("CINEMATIP"));
                UIManagementModule.startActivityForResult(this, CommodityActivity.class, bundle, 0);
            }
            break;
        }
    }

    @Override
    public void onClick(View v)
    {
        // Reached from the two dialog options. The first option labels the selector "within 3 km"
        // and sets radius 3; the second labels it "within 5 km" and sets radius 5.
        switch (v.getId())
        {
        case R.id.allcinema:
            isCooperation = false;
            checkDialog.dismiss();
            checkCinemaTextView.setText("附近3公里");
            cinemas_DISTANCE=3;
            break;
        case R.id.buycinema:
            isCooperation = true;
            checkDialog.dismiss();
            checkCinemaTextView.setText("附近5公里");
            cinemas_DISTANCE=5;
            break;
        }
        // After a new radius is chosen, the old selection is cleared and the list is reloaded,
        // because the filtered positions change.
        poi[0] = -1;
        poi[1] = -1;
        isFirstLoading = true;
        new loadCinemaByFilm().execute("");
    }
    /**
     * 检查影片排期
     */
    public class checkTask extends AsyncTask<String, String, String>
    {
        /**
         * Polls every 100 ms until DownloadTaskManager's task id set is empty, with no time limit.
         * The timed wait on the task object serves only as a pause between checks.
         */
        @Override
        protected String doInBackground(String... params)
        {
            DownloadTaskManager downloadTaskMananger = DownloadTaskManager.getInstance();
            while (!downloadTaskMananger.getTaskIdSet().isEmpty())
            {
                try
                {
                    synchronized (this)
                    {
                        wait(100L);
                    }
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // If the download manager is idle and the progress layout was not dismissed by a load,
            // yet the cached cinema list is still null, the empty-data layout is shown instead of
            // the spinner.
            if (!(Boolean) pLayout.getTag() && DataCacheManagement.cinemasByFilmList == null)
            {
                pLayout.setVisibility(View.GONE);
                nullDataLayout.setVisibility(View.VISIBLE);
                pLayout.setTag(true);
            } 
            // Clearing the flag lets initData start another check later.
            isCTask = false;
            super.onPostExecute(result);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // The four segments map to filter modes 0 to 3. Each segment resets the radius to
        // DataCacheManagement.DISTANCE, and only the fourth shows the distance selector, labelled
        // with that radius in kilometres.
        if (group == segmentText)
        {
            if (checkedId == R.id.button_one)
            {
                cinemaSearch = 0;//全部影院
                checkCinema.setVisibility(View.GONE);
                cinemas_DISTANCE=DataCacheManagement.DISTANCE;
            }
            else if (checkedId == R.id.button_two)
            {
                cinemaSearch = 1;
                checkCinema.setVisibility(View.GONE);
                cinemas_DISTANCE=DataCacheManagement.DISTANCE;
            }
            else if (checkedId == R.id.button_three)
            {
                cinemaSearch = 2;
                checkCinema.setVisibility(View.GONE);
                cinemas_DISTANCE=DataCacheManagement.DISTANCE;
            }
            else if (checkedId == R.id.button_four)
            {
                cinemaSearch = 3;
                checkCinema.setVisibility(View.VISIBLE);
                cinemas_DISTANCE=DataCacheManagement.DISTANCE;
                checkCinemaTextView.setText("附近"+String.valueOf(cinemas_DISTANCE)+"公里");
            }
            // Positions from the previous list would point at the wrong cinemas after refiltering,
            // so the selection is cleared before reloading.
            poi[0] = -1;
            poi[1] = -1;
            isFirstLoading = true;
            new loadCinemaByFilm().execute("");
        }
    }

    private class loadCinemaByFilm extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Waits for the shared cache to be filled: up to 10 reads of
         * DataCacheManagement.cinemasByFilmList, with 2 seconds between failed reads, so about 20
         * seconds at most. The result is the array's text, or null if the cache stayed empty.
         */
        @Override
        protected String doInBackground(String... params)
        {
            String result = null;
            for (int i = 0; i < 10; i++)
            {
                JSONArray rArray = DataCacheManagement.cinemasByFilmList;
                if (rArray != null)
                {
                    // The array is turned into text and parsed again below, which gives an
                    // independent copy. The null-marking filter in onPostExecute then changes only
                    // this copy, not the cache.
                    result = rArray.toString();
                    System.out.println("result->>>>>>>" + result);
                }
                try
                {

                    if (result != null)
                        cinemasByFilm = new JSONArray(result);
                    else
                        cinemasByFilm = null;
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    cinemasByFilm = null;
                }
                if (cinemasByFilm == null)
                {
                    try
                    {
                        Thread.sleep(2000);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                    break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Everything below runs on the UI thread and drives which of the progress, data and
            // empty layouts is visible.
            if (!isCancelled())
            {
                int cinemaSize = 0;
                if (cinemasByFilm != null)
                    cinemaSize = cinemasByFilm.length();
                // Looks the layouts up again if initData stopped before assigning them.
                if (nullDataLayout == null || showDataLayout == null)
                {
                    nullDataLayout = (LinearLayout) findViewById(R.id.nullData);
                    showDataLayout = (LinearLayout) findViewById(R.id.showData);
                }
                if (cinemasByFilm != null && cinemasByFilm.length() > 0)
                {
                    pLayout.setVisibility(View.GONE);
                    pLayout.setTag(true);
                    try
                    {
                        // Filtering marks removed entries by putting null at their index, so
                        // indices stay stable during the loops; the rebuild step below drops the
                        // nulls. n counts removed cinemas in an area and m counts areas that end
                        // up empty.
                        if (cinemaSearch != 0)
                        {
                            int m = 0;
                            for (int i = 0; i < cinemasByFilm.length(); i++)
                            {
                                JSONArray cinemaArray = cinemasByFilm.optJSONObject(i).optJSONArray("CINEMAS");
                                int n = 0;
                                for (int j = 0; j < cinemaArray.length(); j++)
                                {
                                    // Example in mode 1: an area whose cinemas have SEATSTATUS
                                    // "1", "2" and "2" loses two of them; n becomes 2, which is
                                    // less than 3, so the area is kept.
                                    if (cinemaSearch == 1)
                                    {
                                        if (cinemaArray.optJSONObject(j).optString("SEATSTATUS").equals("2"))
                                        {
                                            cinemaArray.put(j, null);
                                            n++;
                                        }
                                    }
                                    else if (cinemaSearch==2)
                                    {
                                        if (cinemaArray.optJSONObject(j).optString("SEATSTATUS").equals("1"))
                                        {
                                            cinemaArray.put(j, null);
                                            n++;
                                        }
                                    }
                                    else if (cinemaSearch==3)//附近
                                    {
                                        try {
										// Cinemas with an empty CINEMAMAPX or CINEMAMAPY string
										// are kept and not counted. A value that fails to parse
										// throws into the catch below, which also keeps that
										// cinema.
										if(!"".equals(cinemaArray.optJSONObject(j).optString("CINEMAMAPX"))&&!"".equals(cinemaArray.optJSONObject(j).optString("CINEMAMAPY")))
										{
                                        double cinmeamapx=Double.valueOf(cinemaArray.optJSONObject(j).optString("CINEMAMAPX"));
                                        double cinmeamapy=Double.valueOf(cinemaArray.optJSONObject(j).optString("CINEMAMAPY"));
                                        // The user's latitude and longitude come first, then the
                                        // cinema's X and Y values.
                                        double dec=BaseHelper.DistanceOfTwoPointsDouble(PiaolalaRuntime.getUserIdLatitude(),PiaolalaRuntime.getUserIdLongitude(), cinmeamapx, cinmeamapy);
                                        System.out.println("decdecdecdec=="+dec);
                                        // Only distances strictly below the radius are kept. With
                                        // a radius of 3, a distance of 2.4 stays and a distance of
                                        // 3.0 is removed.
                                        if(dec<cinemas_DISTANCE)
                                        {
                                           
                                        }
                                        else
                                        {
                                            cinemaArray.put(j, null);
                                            n++;
                                        }
										}
                                        } catch (Exception e) {
											e.printStackTrace();
										}
                                    }
                                }
                                // An area whose cinemas were all removed is itself set to null. An
                                // area with an empty CINEMAS array also matches here, since 0
                                // equals 0.
                                if (n == cinemaArray.length())
                                {
                                    cinemasByFilm.put(i, null);
                                    m++;
                                }
                            }
                            // When every area was removed, the list becomes null and the
                            // empty-data branch further down is taken.
                            if (m == cinemasByFilm.length())
                                cinemasByFilm = null;
                        }
                    } catch (Exception e)
                    {
                    }
                    if (cinemasByFilm != null)
                    {
                        
                        // Builds a compact copy with the null areas and null cinemas removed,
                        // keeping AREANAME, AREACODE, the two dates and CINEMAS for each area, so
                        // that a second load, which may find this copy, reads the dates again. Group and
                        // child positions in the adapter refer to this rebuilt array.
                        // loadCinemaSchedule uses those same positions to index back into it.
                        JSONArray rebuildArray = new JSONArray();
                        try
                        {
                            for (int i = 0; i < cinemasByFilm.length(); i++)
                            {
                                JSONObject rebuildObject = new JSONObject();
                                if (cinemasByFilm.optJSONObject(i) != null)
                                {
                                    rebuildObject.put("AREANAME", cinemasByFilm.optJSONObject(i).optString("AREANAME"));
                                    rebuildObject.put("AREACODE", cinemasByFilm.optJSONObject(i).optString("AREACODE"));
                                    // The static today and tomorrow dates are overwritten for each
                                    // kept area, so the last kept area's dates are the ones
                                    // loadCinemaSchedule later reads.
                                    DataCacheManagement.todayString=cinemasByFilm.optJSONObject(i).optString("CURRENTDATE");//日期初始化
                                    DataCacheManagement.tomorrowString=cinemasByFilm.optJSONObject(i).optString("TOMODATE");
                                    rebuildObject.put("CURRENTDATE", DataCacheManagement.todayString);
                                    rebuildObject.put("TOMODATE", DataCacheManagement.tomorrowString);
                                    JSONArray rebuildCinemaArray = new JSONArray();
                                    for (int j = 0; j < cinemasByFilm.optJSONObject(i).optJSONArray("CINEMAS")
                                            .length(); j++)
                                    {
                                        if (cinemasByFilm.optJSONObject(i).optJSONArray("CINEMAS").optJSONObject(j) != null)
                                            rebuildCinemaArray.put(cinemasByFilm.optJSONObject(i).optJSONArray("CINEMAS")
                                                    .optJSONObject(j));
                                    }
                                    rebuildObject.put("CINEMAS", rebuildCinemaArray);
                                    rebuildArray.put(rebuildObject);
                                }
                            }
                        } catch (Exception e)
                        {
                            System.out.println(e);
                        }
                        cinemasByFilm = rebuildArray;
                        // A fresh adapter is created on every load, which also drops any schedule,
                        // selection and ticket data held by the previous adapter.
                        cinemasListAdapter = new CinemasELEAdapter(CinemasByFilmActivity.this, cinemasByFilm);
                        cinemasListView.setAdapter(cinemasListAdapter);
                        cinemasListAdapter.notifyDataSetChanged();
                        cinemasListView.postInvalidate();
                        cinemasListView.setVisibility(View.VISIBLE);
                        // In nearby mode an empty list shows the message "no cinemas within N km"
                        // in place of the schedule image, and returns before the groups are
                        // expanded.
                        if (cinemasByFilm.length() == 0 && cinemaSearch == 3)
                        {
                            nullDataLayout.setVisibility(View.VISIBLE);
                            findViewById(R.id.imagescedule).setVisibility(View.GONE);
                            TextView tv=(TextView)CinemasByFilmActivity.this.findViewById(R.id.null_data);
                            tv.setText("附近"+String.valueOf(cinemas_DISTANCE)+"公里暂无影院");
                            findViewById(R.id.null_data).setVisibility(View.VISIBLE);
                               return ;
                        }
                        else
                        {
                        showDataLayout.setVisibility(View.VISIBLE);
                        nullDataLayout.setVisibility(View.GONE);
                        findViewById(R.id.null_data).setVisibility(View.GONE);
                        //展开我去过的
                        
                        if(DataCacheManagement.accountData.hasLogin)
                        {
                            boolean isExpand = false;
                            for(int i=0;i<cinemasByFilm.length();i++)
                            {
                                JSONObject areaObject = cinemasByFilm.optJSONObject(i);
                                if(areaObject != null &&("我去过的".equals(areaObject.optString("AREANAME"))))
                                {
                                    cinemasListView.expandGroup(i);
                                    isExpand = true;
                                    break;
                                }
                            }
                            if(!isExpand)
                            {
                                for(int i=0;i<cinemasByFilm.length();i++)
                                {
                                    cinemasListView.expandGroup(i);
                                }                           
                            }
                        }
                        else{
                            for(int i=0;i<cinemasByFilm.length();i++)
                            {
                                cinemasListView.expandGroup(i);
                            }
                        }
                    
                        }
                    }
                    else
                    {
                        // The filter removed every cinema: the empty-data layout is shown without
                        // the null_data text.
                        showDataLayout.setVisibility(View.GONE);
                        nullDataLayout.setVisibility(View.VISIBLE);
                        findViewById(R.id.null_data).setVisibility(View.GONE);
                    }
                } 
                else
                {
                  // The cache was still empty after polling, or held no areas. The progress layout
                  // stays up, and checkTask may replace it with the empty-data layout.
                  findViewById(R.id.null_data).setVisibility(View.GONE);
                }                 
                super.onPostExecute(result);
            }
        }
    }

    private class loadCinemaSchedule extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            // params[0] and params[1] are group and child positions in the rebuilt cinemasByFilm,
            // so they must come from the adapter currently installed.
            JSONObject cinema = cinemasByFilm.optJSONObject(Integer.parseInt(params[0])).optJSONArray("CINEMAS")
                    .optJSONObject(Integer.parseInt(params[1]));
            try
            {
                System.out.println("cinemation===="+DataCacheManagement.todayString);
                System.out.println("TOMODATE==="+DataCacheManagement.tomorrowString);
                // Builds the adapter's schedule object from the cinema's TODAYSTREAKS and
                // TOMOSTREAKS, together with the dates saved during the last list rebuild.
                // onActivityResult later reads the same four keys when it opens seat selection.
                cinemasListAdapter.cinemaSchedule = new JSONObject();
                cinemasListAdapter.cinemaSchedule.put("TODAYSTREAKS", cinema.optJSONArray("TODAYSTREAKS"));
                cinemasListAdapter.cinemaSchedule.put("CURRENTDATE", DataCacheManagement.todayString);
                cinemasListAdapter.cinemaSchedule.put("TOMOSTREAKS", cinema.optJSONArray("TOMOSTREAKS"));
                cinemasListAdapter.cinemaSchedule.put("TOMODATE", DataCacheManagement.tomorrowString);
            } catch (Exception e)
            {
                System.out.println(e);
            }
            if (!isCancelled())
            {
               
          isloadcertificater=true;
             // The adapter is told which group and child hold the loaded schedule. msgHandler then
             // expands that group.
             cinemasListAdapter.expandGroup = Integer.parseInt(params[0]);
                cinemasListAdapter.selectChild = Integer.parseInt(params[1]);
                cinemasListAdapter.cinemaInformation=cinema;
                // The ticket list is kept only when the network check passed; the string "true"
                // parses to true, and anything else gives null.
                if (Boolean.parseBoolean(params[3]))
                    cinemasListAdapter.cinemaCertificates = cinema.optJSONArray("TICKETS");
                else
                    cinemasListAdapter.cinemaCertificates = null;
                isloadcertificater = false;
                // The UI refresh is handed to msgHandler, because this code runs on the background
                // thread.
                Message message = new Message();
                message.what = 0;
                msgHandler.sendMessage(message);                     
            if (isCancelled())
                {
                
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (!isCancelled())
            {
                // isFirstEnter becomes false after the first schedule load that was not cancelled.
                isFirstEnter = false;
                super.onPostExecute(result);
            }
        }
    }
    /*
     * 注册广播
     */
    public void registerBroadcast()
    {
        if (!isRegister)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("refresh_schedule_film");
            registerReceiver(broadcastReceiver, filter);
            isRegister = true;
        } 
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            System.out.println("Receive refresh_film_schedule broadcast");
            // The broadcast must carry extras with an isSuccess flag. On failure the screen shows
            // "schedule update failed!", and on success "schedule updated!" followed by a reload.
            boolean isSuccess = intent.getExtras().getBoolean("isSuccess");
            if (!isSuccess)
            {
                // Toasts are shown only while this window has focus, so a broadcast received in
                // the background stays silent.
                if (CinemasByFilmActivity.this.hasWindowFocus())//检验窗口是否获取到焦点，能够显示toast
                    Toast.makeText(CinemasByFilmActivity.this, "排期更新失败!", Toast.LENGTH_SHORT).show();
            }
            else
            {
                if (CinemasByFilmActivity.this.hasWindowFocus())
                    Toast.makeText(CinemasByFilmActivity.this, "排期已更新!", Toast.LENGTH_SHORT).show();
                // This reload does not clear poi or set isFirstLoading, unlike the filter changes,
                // so the groups it expands go through onGroupExpand's rule.
                new loadCinemaByFilm().execute("");

            }
        }
    };
    /*
     * 解注册广播
     */
    @Override
    public void finish()
    {
        // Unregistering happens in finish, paired with the registration made in onCreate, or in
        // onDestroy. isRegister keeps unregisterReceiver from being called twice.
        if (isRegister)
        {
            unregisterReceiver(broadcastReceiver);
            isRegister = false;
        }    
        super.finish();
    }

    @Override
    protected void onDestroy()
    {
        // This is the second unregistering path, for destruction without finish. The flag makes it
        // a no-op when finish already ran.
        if (isRegister)
        {
            unregisterReceiver(broadcastReceiver);
            isRegister = false;
        }
        super.onDestroy();
    }
}
