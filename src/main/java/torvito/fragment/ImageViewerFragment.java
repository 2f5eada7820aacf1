package torvito.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import torvito.core.App;

import com.moo.booster.thor.R;
import com.squareup.picasso.Callback;

/**
 * Full-screen image of WebviewActivity ("image_viewer"), from the page's viewImage call. A tap
 * closes it.
 */
public class ImageViewerFragment extends Fragment {
    private String imageUrl;

    public static ImageViewerFragment newInstance(Bundle args) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        fragment.setArguments(args != null ? args : new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imageUrl = getArguments().getString("image_url");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_image_viewer, container, false);
        ImageView photoView = root.findViewById(R.id.photo_view);
        final ProgressBar progress = root.findViewById(R.id.progress);

        photoView.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });

        if (imageUrl != null && !imageUrl.isEmpty()) {
            App.getPicasso().load(imageUrl).into(photoView, new Callback() {
                @Override
                public void onSuccess() {
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    progress.setVisibility(View.GONE);
                }
            });
        } else {
            progress.setVisibility(View.GONE);
        }
        return root;
    }
}
