/*
 * Shows a dialog described by JSON: onCreate parses the bundle's dialog_data string with Gson into
 * a DialogResponse, and onCreateView builds the view from its cover image, Markdown title and
 * content, a keyed list and a row of buttons. Callers create it through newInstance, which stores
 * the arguments, picks a light dialog theme and sets one static Listener that every instance
 * shares. A button tap reports its callback string to that listener, runs a share action if the
 * button asks for one, then dismisses. onResume sizes the window and wires the close icon, and
 * onPause unwires it.
 */
package torvito.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import torvito.backend.model.DialogButtonResponse;
import torvito.backend.model.DialogResponse;
import torvito.core.App;
import torvito.core.Logger;
import moo.locker.util.ResourcesUtil;
import moo.locker.util.ScreenSizeUtil;
import torvito.util.Utils;

import com.moo.booster.thor.R;

import ru.noties.markwon.Markwon;

public class DialogTemplate extends AppCompatDialogFragment implements View.OnClickListener {

    /**
     * Static, so every instance reports to whichever listener the latest newInstance call passed
     * in, and a newer dialog replaces the listener of one still showing.
     */
    private static Listener        listener;
    /**
     * Assigned only when the response has a cover, because the close icon lives in the cover
     * container; otherwise it stays null and onResume and onPause skip it.
     */
    private        ImageView       closeButton;
    /**
     * Stays null when the arguments or their dialog_data entry are missing, which makes
     * onCreateView return the default view instead of the template.
     */
    private        DialogResponse  response;

    private void handleAction(String type, String message) {
        // Only "share" does anything; any other type, null included, is ignored.
        if ("share".equals(type)) {
            // The text to share comes from the tapped button's message field.
            if (message != null && !message.isEmpty()) {
                Utils.shareText(getContext(), message);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the close icon is registered with this listener, in onResume, since the dialog
        // buttons use their own anonymous listeners.
        if (view.getId() == R.id.close) {
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            String string = arguments.getString("dialog_data");
            if (string != null) {
                Logger.logMessage("json:" + string);
                // Gson throws on malformed JSON, so a bad string fails here during creation rather
                // than later while building views.
                this.response = App.getGson().fromJson(string, DialogResponse.class);
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.dialog_template, viewGroup);
        if (inflate == null || this.response == null) {
            return super.onCreateView(layoutInflater, viewGroup, bundle);
        }
        View findViewById = inflate.findViewById(R.id.cover_container);
        // Without a cover the whole container is hidden, close icon included, so that dialog gets
        // no close icon listener.
        if (this.response.cover != null)
        {
            App.getPicasso().load(this.response.cover).into((ImageView) inflate.findViewById(R.id.cover));
            findViewById.setVisibility(View.VISIBLE);
            this.closeButton = (ImageView) inflate.findViewById(R.id.close);
        }
        else
        {
            findViewById.setVisibility(View.GONE);
        }
        TextView textView = (TextView) inflate.findViewById(R.id.title);
        // Title and content are each hidden when null or empty, otherwise rendered as Markdown.
        if (this.response.title == null || this.response.title.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            Markwon.setMarkdown(textView, this.response.title);
            textView.setVisibility(View.VISIBLE);
        }
        TextView textView2 = (TextView) inflate.findViewById(R.id.content);
        if (this.response.content == null || this.response.content.isEmpty()) {
            textView2.setVisibility(View.GONE);
        } else {
            Markwon.setMarkdown(textView2, this.response.content);
            textView2.setVisibility(View.VISIBLE);
        }
        TableLayout tableLayout = (TableLayout) inflate.findViewById(R.id.list);
        if (this.response.list == null || this.response.list.size() <= 0) {
            tableLayout.setVisibility(View.GONE);
        } else {
            // Each map entry becomes one row: the key goes in the badge and the value is rendered
            // as Markdown beside it.
            for (String str : this.response.list.keySet()) {
                TableRow tableRow = new TableRow(getContext());
                TableRow inflate2 = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.dialog_template_row, tableRow, false);
                TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(-1, -2);
                layoutParams.setMargins(0, 0, 0, Utils.dpToPx(8));
                tableRow.setLayoutParams(layoutParams);
                TextView textView3 = (TextView) inflate2.findViewById(R.id.number);
                RelativeLayout relativeLayout = (RelativeLayout) inflate2.findViewById(R.id.number_container);
                // numeric keys get a round badge, other keys a padded red box
                if (str.matches("^[0-9]*$")) {
                    relativeLayout.setLayoutParams(new TableRow.LayoutParams(Utils.dpToPx(22), Utils.dpToPx(22)));
                    relativeLayout.setBackground(ResourcesUtil.getDrawable(R.drawable.red_circle));
                } else {
                    relativeLayout.setLayoutParams(new TableRow.LayoutParams(-2, -2));
                    int dpToPx = Utils.dpToPx(4);
                    relativeLayout.setPadding(dpToPx, dpToPx, dpToPx, dpToPx);
                    relativeLayout.setBackgroundColor(ResourcesUtil.getColor(R.color.red));
                }
                textView3.setText(str);
                Markwon.setMarkdown((TextView) inflate2.findViewById(R.id.message), this.response.list.get(str));
                // Adding with these params gives each row full width, wrapped height and an 8 dp
                // gap below it.
                tableLayout.addView(inflate2, layoutParams);
            }
            tableLayout.setVisibility(View.VISIBLE);
        }
        // With no buttons the buttons container is left in whatever state the layout defines.
        if (this.response.buttons != null && this.response.buttons.length > 0) {
            ViewGroup viewGroup2 = (ViewGroup) inflate.findViewById(R.id.buttons);
            for (final DialogButtonResponse dialogButtonResponse : this.response.buttons) {
                Button button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.dialog_template_button, viewGroup2, false);
                button.setText(dialogButtonResponse.name);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When no listener has been set, a tap does nothing at all, not even
                        // dismissing.
                        if (DialogTemplate.listener != null) {
                            if (!(dialogButtonResponse.callback == null || dialogButtonResponse.callback.isEmpty())) {
                                DialogTemplate.listener.onCallback(dialogButtonResponse.callback);
                            }
                            // The callback is reported before the share action and the dismissal,
                            // so the listener always hears of the tap first.
                            DialogTemplate.this.handleAction(dialogButtonResponse.type, dialogButtonResponse.message);
                            DialogTemplate.this.dismiss();
                        }
                    }
                });
                viewGroup2.addView(button);
            }
            viewGroup2.setVisibility(View.VISIBLE);
        }
        Window window = getDialog().getWindow();
        if (window != null) {
            // A zero colour is fully transparent, so the layout's own background shapes the dialog
            // instead of the window frame.
            window.setBackgroundDrawable(new ColorDrawable(0));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // content transitions
                window.requestFeature(12);
            }
        }
        return inflate;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.closeButton != null) {
            this.closeButton.setOnClickListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.closeButton != null) {
            this.closeButton.setOnClickListener(this);
        }
        Window window = getDialog().getWindow();
        if (window != null) {
            // portrait, dialog takes 80% of the screen width
            getActivity().setRequestedOrientation(1);
            WindowManager.LayoutParams attributes = window.getAttributes();
            // For a screen 1080 px wide this gives 1080 - (int) 216.0 = 864 px; the height of -2
            // lets the window wrap its content.
            attributes.width = ScreenSizeUtil.width() - ((int) (((double) ScreenSizeUtil.width()) * 0.2d));
            attributes.height = -2;
            window.setAttributes(attributes);
        }
    }

    /**
     * Sets the arguments that onCreate reads and the dialog theme, then replaces the shared static
     * listener with listener2.
     */
    public static DialogTemplate newInstance(Bundle bundle, Listener listener2) {
        DialogTemplate dialogTemplate = new DialogTemplate();
        dialogTemplate.setArguments(bundle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogTemplate.setStyle(1, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        } else {
            dialogTemplate.setStyle(1, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        }
        listener = listener2;
        return dialogTemplate;
    }

    /**
     * Receives the non-empty callback string of a tapped button.
     */
    public interface Listener {
        void onCallback(String str);
    }
}
