/*
 * A dialog offering to download the steps of one scheme. It shows the scheme's icon, and its
 * download button hands the scheme id, the dialog's progress bar and the activity to
 * ServerDataManager.download_steps. set_param must be called before the dialog is shown, because
 * onCreateView reads those fields and closes the dialog when the activity is unset.
 */
package biz.telderia.buildminecraft;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

public class DownloadStepsDialog extends DialogFragment {

    private String scheme_id;
    private Bitmap bm;
    private SchemeListActivity sactivity;
    private String iconpath;
    ServerDataManager dataManager;
    private ProgressBar pb;
    private Button btn_download;

    /**
     * DialogFragment needs a public no-argument constructor. Fields from set_param are not kept in
     * a saved state, so a recreated dialog has them unset and closes.
     */
    public DownloadStepsDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.DownloadStepsDialog);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog recreated by the system has lost its set_param values, so it closes itself; a
        // tap on the scheme opens it again.
        if (sactivity == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }
        getDialog().setTitle(R.string.dlg_download);

        View view = inflater.inflate(R.layout.fragment_download_steps_dialog, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.fd_img);
        // The passed bitmap shows at once; noPlaceholder keeps it in view until Picasso replaces
        // it with the icon from iconpath.
        imageView.setImageBitmap(bm);
        Picasso.with(sactivity).load(Uri.parse(iconpath)).noPlaceholder().into(imageView);
        final Button btn_cancel = (Button) view.findViewById(R.id.fd_btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        pb = (ProgressBar) view.findViewById(R.id.fd_progressbar);
        btn_download = (Button) view.findViewById(R.id.fd_btn_download);
        btn_download.setEnabled(true);
        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are disabled once the download starts, so it cannot be started
                // twice or cancelled from here. Only a newly created view enables the download
                // button again.
                btn_download.setEnabled(false);
                btn_cancel.setEnabled(false);
                dataManager.download_steps(scheme_id, pb, sactivity);
                Toast toast = Toast.makeText(getActivity(), "Please wait for the download", Toast.LENGTH_LONG);
                toast.show();
            }
        });
        return view;
    }

    /**
     * Stores the values in plain fields only, so they are lost if the system recreates the
     * fragment.
     */
    public void set_param(String scheme_id, Bitmap bm, ServerDataManager dataManager, SchemeListActivity sactivity, String iconpath) {
        this.scheme_id = scheme_id;
        this.bm = bm;
        this.dataManager = dataManager;
        this.sactivity = sactivity;
        this.iconpath = iconpath;
    }
}
