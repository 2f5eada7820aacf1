package torvito.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import torvito.activity.EmbedVideoActivity;
import torvito.util.Utils;

import com.andexert.library.RippleView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.moo.booster.thor.R;

public class FameIsPoliceFragment extends Fragment implements View.OnClickListener {
    private FloatingActionButton addVideoButton;
    private RippleView watchVideoContainer;

    private void showAddVideoDialog() {
        if (getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog));
            builder.setTitle("Add video");

            final View inputLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_text_video, null);
            final TextInputEditText input = (TextInputEditText) inputLayout.findViewById(R.id.input);
            builder.setView(inputLayout);

            builder.setPositiveButton(R.string.ok, null);
            builder.setNegativeButton(R.string.cancel, null);
            final AlertDialog dialog = builder.create();
            dialog.show();

            // Replace the default positive handler so the input can be validated first
            Button buttonOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            buttonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String inputString = input.getText().toString();
                    if (inputString.length() > 0 && URLUtil.isNetworkUrl(inputString)) {
                        Utils.showSnackbar("Your video will be added to the list shortly!", getActivity());
                    } else {
                        Utils.showSnackbar("Input must be valid network url.", getActivity());
                    }

                    dialog.dismiss();
                }
            });
        }
    }

    public static FameIsPoliceFragment newInstance() {
        Bundle args = new Bundle();
        FameIsPoliceFragment fragment = new FameIsPoliceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.watch_video_container:
                Intent intent = new Intent(getContext(), EmbedVideoActivity.class);
                startActivity(intent);
                break;
            case R.id.add_video:
                showAddVideoDialog();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fame_is_police, container, false);

        addVideoButton = (FloatingActionButton) view.findViewById(R.id.add_video);
        watchVideoContainer = (RippleView) view.findViewById(R.id.watch_video_container);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        addVideoButton.setOnClickListener(null);
        watchVideoContainer.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        addVideoButton.setOnClickListener(this);
        watchVideoContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                FameIsPoliceFragment.this.onClick(rippleView);
            }
        });
    }
}
