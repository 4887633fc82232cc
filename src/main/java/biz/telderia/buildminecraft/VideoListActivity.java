/*
 * Fills the vItem list once in onCreate from sdmDB.fill_list_video and shows it with
 * ArrayAdaptervItem. The list mixes topic headers with videos. A tap on a header does nothing. A
 * tap on a video fires an ACTION_VIEW intent for url_video plus the item's id, so whichever app
 * handles that link opens it.
 */
package biz.telderia.buildminecraft;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The stored videos under their topic headers. Tapping a video opens it by its id.
 */
public class VideoListActivity extends AppCompatActivity {
    /**
     * Filled only once, in onCreate, so changes in sdmDB show only when the screen is created
     * again.
     */
    private final ArrayList<vItem> data = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_list);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle(getResources().getString(R.string.str_title_video));
            ab.setDisplayShowTitleEnabled(true);
        }

        // The list is loaded before the adapter is attached, so the first layout already shows
        // every row.
        new sdmDB(this).fill_list_video(data);
        ListView lv = (ListView) findViewById(R.id.listView);
        lv.setAdapter(new ArrayAdaptervItem(this, R.layout.video_list_item, data));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                vItem item = data.get(position);
                // Headers report false here, and only videos build an intent.
                if (!item.is_video()) return;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_video) + item.getID()));
                // startActivity throws when no installed app handles the link. The catch swallows
                // that, so the tap just does nothing instead of crashing the screen.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
