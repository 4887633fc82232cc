/*
 * Lists saved pixel-art drawings from pixelartDB through ArrayAdaptervpItem. The data list is
 * shared by the adapter and the click handlers. update_list refills that list in place and
 * notifies the adapter. It runs on every resume, so a drawing saved in the editor shows on return,
 * and again after each delete. A row tap starts PixelArtActivity with the drawing's id extra. The
 * new-drawing dialog starts it with a size index extra instead.
 */
package biz.telderia.buildminecraft;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Saved pixel-art drawings. A row opens the editor on that drawing, its delete icon removes it, and
 * "new" asks for the size of an empty drawing.
 */
public class PixelArtListActivity extends AppCompatActivity {
    /**
     * The adapter holds this same list object, so it must be cleared and refilled, never replaced.
     */
    private final ArrayList<vpItem> data = new ArrayList<>();
    private ArrayAdaptervpItem adapter;
    private pixelartDB db;

    /**
     * The order matters: the chosen index, not the pixel count, is what the editor receives.
     */
    private static final String[] sizes = {"16 x 16", "32 x 32", "48 x 48"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pixel_art_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_list);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle(getResources().getString(R.string.pixelartlistTopic));
            ab.setDisplayShowTitleEnabled(true);
        }

        // Must exist before onResume, because update_list reads from it on the first resume.
        db = new pixelartDB(this);

        ListView lv = (ListView) findViewById(R.id.listView);
        adapter = new ArrayAdaptervpItem(this, R.layout.pixelart_list_item, data, new ListClick() {
            @Override
            public void onListClick(int position) {
                // position indexes data, which matches the rows on screen only because every
                // change to data is followed by notifyDataSetChanged.
                db.delete_by_id(data.get(position).getId());
                update_list();
            }
        });
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(PixelArtListActivity.this, PixelArtActivity.class);
                intent.putExtra("id", data.get(position).getId());
                startActivity(intent);
            }
        });

        findViewById(R.id.txt_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PixelArtListActivity.this)
                        .setTitle("Drawing size")
                        .setItems(sizes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(PixelArtListActivity.this, PixelArtActivity.class);
                                // Picking "32 x 32" sends size 1, not 32.
                                intent.putExtra("size", which);
                                startActivity(intent);
                            }
                        });
                // Skips showing the dialog if the activity is already closing, because it would
                // have no live window to attach to.
                if (!isFinishing()) {
                    builder.show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up drawings created or changed in the editor since this screen was
        // last shown.
        update_list();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts as back, returning to the screen underneath instead of starting a new
        // one.
        onBackPressed();
        return true;
    }

    private void update_list() {
        data.clear();
        db.get_items(data);
        adapter.notifyDataSetChanged();
    }
}
