/*
 * Shows recent playback history: up to LOG_COUNTS records from LocalStoreUtils are turned into
 * maps in myData, which MyAdapter renders as rows with poster, title, episode label and
 * played/total time. Tapping a row or its play icon resumes the player at the saved time, tapping
 * the poster opens DetailPage inside the parent TabContainer, and the clear button drops all
 * stored history after a confirmation. Data is loaded in onCreate and again on each resume that
 * follows a pause, so returning from the player shows updated positions.
 */
package com.lanvezo.IPTVClient.UI.Content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lanvezo.Epg.EpgServer;
import com.lanvezo.IPTVClient.UI.R;
import com.lanvezo.IPTVClient.UI.TabContainer;
import com.lanvezo.IPTVClient.UI.Utils.SwitchToView;
import com.lanvezo.Utilities.Debug;
import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.Utilities.history.LocalStoreUtils;
import com.lanvezo.Utilities.widgets.DelayedImageView;
import com.lanvezo.common.beans.Playable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryPage extends Activity
{
  /**
   * Maximum number of history records requested from local storage.
   */
  private final int LOG_COUNTS = 30;
  private List<Map<String, Object>> myData = null;
  private MyAdapter adapter;
  private Button historyclear;
  /**
   * Set in onPause so that onResume reloads only when returning to the page, not right after
   * onCreate's own load.
   */
  private boolean paused;
  private static final String TAG = "HistoryPage";

  public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
  {
    boolean bRet;
    // The first Back press closes this page through the parent TabContainer; repeats go to the
    // default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (keyEvent.getRepeatCount() == 0)
      {
        TabContainer contain = (TabContainer)getParent();
        contain.DestroySubActivity();

        bRet = true;
      }else{
          bRet = super.onKeyDown(keyCode, keyEvent);
      }
    } else {
      bRet = super.onKeyDown(keyCode, keyEvent);
    }
    return bRet;
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    Debug.Msg("HistoryPage", "Create");
    super.onCreate(savedInstanceState);
    this.paused = false;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.history_layout);
    Button btnBack = (Button)findViewById(R.id.title_button_return);
    btnBack.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        TabContainer contain = (TabContainer)HistoryPage.this.getParent();
        contain.DestroySubActivity();
      }
    });
    historyclear = ((Button)findViewById(R.id.historyclearbutton));
    ListView list = (ListView)findViewById(R.id.historyList);
    if (myData != null) {
      for (int i = 0; i < myData.size(); i++) {
        System.out.println(myData.get(i).get("videoname"));
      }
    }
    historyclear.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        HistoryPage.this.delete();
      }
    });
    adapter = new MyAdapter(this);
    list.setAdapter(adapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // Guards against a click on a row that no longer has data, e.g. just after the history was
        // cleared.
        if ((HistoryPage.this.myData == null) || (HistoryPage.this.myData.size() <= position))
          return;
        try
        {
          // The saved position in milliseconds is passed as the start time; a value of the wrong
          // type in the map throws, and that exception is caught and printed here.
          long episode_time = ((Long)HistoryPage.this.myData.get(position).get("episode_time")).longValue();
          Log.e("BeginTime", String.valueOf(episode_time));
          SwitchToView.SwitchToPlayer(HistoryPage.this, (String)HistoryPage.this.myData.get(position).get("code"), 
            "", ((Integer)HistoryPage.this.myData.get(position).get("index")).intValue(), 
            (int)episode_time, false, false, null);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    });
    prepareData();
  }

  public void onPause()
  {
    Debug.Msg("HistoryPage", "Pause");
    super.onPause();
    this.paused = true;
    StatService.onPause(this);
  }

  public void onResume()
  {
    Debug.Msg("HistoryPage", "Resume");
    super.onResume();
    // Shows the spinner again; prepareData hides it once the list is rebuilt.
    if (this.paused) {
      ProgressBar pb = (ProgressBar)findViewById(R.id.loading_progress);
      pb.setVisibility(View.VISIBLE);
      prepareData();
    }
    StatService.onResume(this);
  }

  private void prepareData()
  {
    // The same list object is reused, because the adapter reads myData on every call.
    if (myData == null)
      this.myData = new ArrayList();
    else {
      this.myData.clear();
    }
    // videos is used without a null check, so getPlayables must return a list; up to 30 entries
    // are requested.
    List videos = LocalStoreUtils.getPlayables(LOG_COUNTS);

    for (int pos = 0; pos < videos.size(); pos++) {
      Map entry = new HashMap();
      String itemCode = ((Playable)videos.get(pos)).getItemCode();
      Playable play_item = (Playable)videos.get(pos);
      entry.put("code", itemCode);
      entry.put("videoname", play_item.getTitle());
      // Values are stored with the boxed types that getView and the click handlers cast back to:
      // both times as Long in milliseconds, and index, episode and episode_num read back as
      // Integer.
      entry.put("episode_time", new Long((play_item.getCurrentTime()).intValue()));
      entry.put("time", new Long((play_item.getDuration()).intValue()));
      entry.put("index", play_item.getNumber());
      entry.put("episode", play_item.getEpisode());
      entry.put("episode_num", play_item.getEpisodeNum());
      // Only the image path is stored; getView prefixes it with the image server address.
      entry.put("img", play_item.getUrl());
      this.myData.add(entry);
    }

    ProgressBar pb = (ProgressBar)findViewById(R.id.loading_progress);
    // INVISIBLE keeps the spinner's space in the layout, unlike GONE.
    pb.setVisibility(View.INVISIBLE);
    this.adapter.notifyDataSetChanged();
  }

  public void delete()
  {
    // Nothing is removed until the user confirms; Cancel only closes the dialog.
    new AlertDialog.Builder(this)
    .setTitle(R.string.delete)
    .setMessage(R.string.historyDeleteMessage)
    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {
        // Storage, the in-memory list and the view are cleared together, so the list shows empty
        // at once.
        LocalStoreUtils.dropStorage();
        HistoryPage.this.myData.clear();
        HistoryPage.this.adapter.notifyDataSetChanged();
      }
    })
    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
      }
    })
    .show()
    ;
  }

  /**
   * Holds the child views of one row; it is stored as the row's tag so that recycled rows skip
   * findViewById.
   */
  public final class ViewHolder
  {
    public DelayedImageView videoimg;
    public TextView videoname;
    public TextView info;
    public TextView time_info;
    public ImageView playhistory;
    LinearLayout[] ll = new LinearLayout[3];
  }

  /**
   * Reads HistoryPage.myData directly; getItem returns null, so callers look up myData by position
   * instead.
   */
  public class MyAdapter extends BaseAdapter
  {
    private LayoutInflater mInflater;

    public MyAdapter(Context context)
    {
      this.mInflater = LayoutInflater.from(context);
    }

    public int getCount()
    {
      return HistoryPage.this.myData == null ? 0 : HistoryPage.this.myData.size();
    }

    public Object getItem(int position)
    {
      return null;
    }

    public long getItemId(int position)
    {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      HistoryPage.ViewHolder holder;
      // A new row is inflated only when there is none to recycle, and its time text is hidden
      // once, at creation.
      if (convertView == null)
      {
        holder = new HistoryPage.ViewHolder();
        convertView = this.mInflater.inflate(R.layout.sub_category_list_row, null);
        holder.videoimg = ((DelayedImageView)convertView.findViewById(R.id.subcategory_view));
        holder.videoname = ((TextView)convertView.findViewById(R.id.subcategory_text_name));
        holder.info = ((TextView)convertView.findViewById(R.id.subcategory_actor));
        holder.time_info = ((TextView)convertView.findViewById(R.id.subcategory_info_text));
        holder.playhistory = ((ImageView)convertView.findViewById(R.id.subcategory_play));

        holder.time_info.setVisibility(View.GONE);
        convertView.setTag(holder);
      } else {
        holder = (HistoryPage.ViewHolder)convertView.getTag();
      }
      // A recycled row still shows the previous record, so the image, texts and click listener are
      // reset before binding.
      holder.videoimg.setEnabled(false);
      holder.videoimg.setImageURI(null);
      holder.videoimg.setEnabled(true);
      holder.videoimg.setOnClickListener(null);
      holder.videoname.setText("");
      holder.info.setText("");

      if ((HistoryPage.this.myData != null) && (HistoryPage.this.myData.size() > position))
      {
        Map item = HistoryPage.this.myData.get(position);
        if (item != null) {
          // The image URL is the image server address from the EPG context followed by the stored
          // path.
          String strImgUrl = ((EpgServer)EpgServer.GetEpgServer()).getContextInfo().getImagSvrAddr() + 
            (String)item.get("img");
          // Declared final so the play button's listener can capture the value bound for this row.
          final long episode_time;
          if (strImgUrl != null)
          {
            holder.videoimg.setEnabled(false);

            holder.videoimg.setImageURI(Uri.parse(strImgUrl));
            holder.videoimg.setEnabled(true);
          }

          // Opens the item's detail page inside the tab container with no category code; the item
          // code is looked up in myData when the poster is clicked.
          holder.videoimg.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              Bundle exData = new Bundle();
              exData.putString("categoryCode", null);
              exData.putString("itemCode", HistoryPage.this.myData.get(position).get("code").toString());
              ((TabContainer)HistoryPage.this.getParent()).StartNewActivity(DetailPage.class, exData);
            }
          });
          String title = (String)item.get("videoname");
          episode_time = ((Long)item.get("episode_time")).longValue();
          long time = ((Long)item.get("time")).longValue();
          int episode = ((Integer)item.get("episode")).intValue();
          int episodeNum = ((Integer)item.get("episode_num")).intValue();

          // Series get an episode label: the ending string on the last episode, otherwise the two
          // label strings around the number, e.g. episode 3 of 10 reads title, eps1, 3, eps2.
          if (episodeNum > 1) {
            if (episode == episodeNum)
              title = title + " " + GlobalVar.g_Resources.getString(R.string.episodeEnding);
            else {
              title = title + " " + GlobalVar.g_Resources.getString(R.string.detailPageEps1) + episode + GlobalVar.g_Resources.getString(R.string.detailPageEps2);
            }
          }
          holder.videoname.setText(title);
          // Stored times are in milliseconds and are cut to whole seconds before formatting, e.g.
          // 95500 becomes 95.
          holder.info.setText(Debug.SecondToString((int)(episode_time / 1000L)) + "/" + Debug.SecondToString((int)(time / 1000L)));
          // The tag records which row this play button belongs to.
          holder.playhistory.setTag(Integer.valueOf(position));

          holder.playhistory.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              try
              {
                // Behaves like tapping the row: it resumes at episode_time, captured when the row
                // was bound, while the code and index are read from myData at click time.
                Log.e("BeginTime", String.valueOf(episode_time));
                SwitchToView.SwitchToPlayer(HistoryPage.this, (String)HistoryPage.this.myData.get(position).get("code"), 
                  "", ((Integer)HistoryPage.this.myData.get(position).get("index")).intValue(), 
                  (int)episode_time, false, false, null);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });
        }
      }

      return convertView;
    }
  }
}
