/*
 * Reads per-step instruction text from the local InstallStepTable store, shows it in a TextView,
 * and refreshes the store from the profile endpoint. Readers look up a row by unique_Id, parse its
 * JSON as LangItems and pick the entry for the current language code. When there is no row or no
 * entry, they fall back to a tutorial string formatted with a minute count from the cached notice.
 * syncInstallSteps uses the row with id 1 as a timestamp marker to limit fetches to one per hour,
 * then writes step rows on the disk IO executor. showStepText can collapse long text to two lines;
 * applyExpandableText and buildExpandableText then toggle it, keeping the full text in the view's
 * tag.
 */
package torvito.backend;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import torvito.backend.model.InstallStepResponse;
import torvito.backend.model.LangItems;
import torvito.backend.model.NoticeResponse;
import torvito.core.App;
import torvito.core.Http;
import torvito.core.Result;
import torvito.database.InstallStepTable;
import moo.locker.util.ResourcesUtil;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;
import com.moo.booster.thor.R;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import moo.locker.common.DataExecutor;

public class InstallStepBackend {

    /**
     * Id of the marker row whose timestamp records the last sync attempt. It shares the table with
     * the step rows, with unique id "1" and null JSON.
     */
    private final Long tableId = 1L;

    /**
     * True when a row exists for this id and its language map has a key for the current language
     * code. Unlike getLocalizedText and showStepText, the value under that key may still be null.
     */
    public static boolean hasLanguage(final String uniqueId) {
        final InstallStepTable installStep = Select.from(InstallStepTable.class)
                .where(Condition.prop("unique_Id").eq(uniqueId))
                .first();

        if(installStep != null) {
            final LangItems langItems = App.getGson()
                    .fromJson(installStep.getJson(), LangItems.class);

            if(langItems.lang.containsKey(Utils.getLanguageCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored text for the current language when it is present and non-null; otherwise
     * returns the formatted tutorial fallback. For example, with no row and no cached notice, the
     * result is the tutorial string formatted with 10.
     */
    public static String getLocalizedText(final String uniqueId) {
        final InstallStepTable installStep = Select.from(InstallStepTable.class)
                .where(Condition.prop("unique_Id").eq(uniqueId))
                .first();

        if(installStep != null) {
            final LangItems langItems = App.getGson()
                    .fromJson(installStep.getJson(), LangItems.class);

            if(langItems.lang.containsKey(Utils.getLanguageCode()) && langItems.lang.get(Utils.getLanguageCode()) != null) {
                return langItems.lang.get(Utils.getLanguageCode());
            }
        }
        final NoticeResponse cachedUpdate = NoticeBackend.loadCachedUpdate();
        // Without a cached notice the minute count defaults to 10; otherwise it is
        // fail_postback_gem.min_use_minute from the notice.
        final int minTime = cachedUpdate != null ? cachedUpdate.fail_postback_gem.min_use_minute : 10;
        return String.format(ResourcesUtil.getString(R.string.open_app_register_tutorial), minTime);
    }

    /**
     * Wraps already-truncated or extended text in a spannable and re-links it. The first
     * occurrence of the video label gets the caller's span, and the first occurrence of expandText
     * gets a toggle span. lineEndIndex is accepted but not read here.
     */
    private static SpannableStringBuilder buildExpandableText(
            final CharSequence allText,
            final ClickableSpan clickableSpan, final TextView textView,
            final int lineEndIndex, final String expandText, final boolean viewMore) {
        final String allTextStr = allText.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(allText);
        final String videoTutorial = ResourcesUtil.getString(R.string.install_step_video);

        // The caller rebuilt the text as a plain String, which drops earlier spans, so the video
        // link is put back here. This happens only when the whole label survived truncation and a
        // span was supplied.
        if(allTextStr.contains(videoTutorial) && clickableSpan != null) {
            ssb.setSpan(clickableSpan, allTextStr.indexOf(videoTutorial), allTextStr.indexOf(videoTutorial) + videoTutorial.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (allTextStr.contains(expandText)) {
            // Toggle link without underline; its colour comes from the link colour set in
            // applyExpandableText. indexOf finds the first match, so an identical string earlier
            // in the body would take the span instead.
            ssb.setSpan(new ClickableSpan() {

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                    // Expanding restores the full text from the tag and reruns with -1, which
                    // appends the "less" label on its own line. Collapsing restores the same text
                    // and cuts it back to two lines with "...more".
                    if (viewMore) {
                        // Passing the view its own layout params requests a new layout, so the
                        // line count is computed for the restored text before the posted rerun
                        // reads it.
                        textView.setLayoutParams(textView.getLayoutParams());
                        // The tag holds the text as it was first shown, spans included, so every
                        // toggle starts from the untruncated original.
                        textView.setText((CharSequence) textView.getTag(), TextView.BufferType.SPANNABLE);
                        textView.invalidate();
                        applyExpandableText(textView, clickableSpan, -1, ResourcesUtil.getString(R.string.less), false);
                    } else {
                        textView.setLayoutParams(textView.getLayoutParams());
                        textView.setText((CharSequence) textView.getTag(), TextView.BufferType.SPANNABLE);
                        textView.invalidate();
                        applyExpandableText(textView, clickableSpan, 2, "..." + ResourcesUtil.getString(R.string.more), true);
                    }
                }}, allTextStr.indexOf(expandText), allTextStr.indexOf(expandText) + expandText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ssb;
    }

    /**
     * Posting defers the work until the view has been laid out, so getLineCount and getLayout
     * describe the current text. A positive limit with more lines than the limit truncates. A
     * negative limit appends expandText after all lines. Any other case leaves the text and only
     * enables link clicks.
     */
    public static void applyExpandableText(final TextView textView, final ClickableSpan clickableSpan,
                                           final int lineEndIndex, final String expandText, final boolean viewMore) {
        textView.post(new Runnable() {
            @Override
            public void run() {
                // Only the first call stores the text. Later calls keep it, so the tag never ends
                // up holding a truncated copy.
                if (textView.getTag() == null) {
                    textView.setTag(textView.getText());
                }
                if(lineEndIndex > 0 && textView.getLineCount() > lineEndIndex) {
                    // getLineEnd(limit - 1) is the offset just past the last kept line. For
                    // example, with a limit of 2, the second line ending at offset 82 and a
                    // 7-character expandText, the first 76 characters are kept, then " " and
                    // expandText are added.
                    int lineEndIndexNew = textView.getLayout().getLineEnd(lineEndIndex - 1);
                    // String concatenation drops any spans, which is why buildExpandableText runs
                    // right after.
                    String text = textView.getText().subSequence(0, lineEndIndexNew - expandText.length() + 1) + " " + expandText;
                    textView.setText(text);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setLinkTextColor(ResourcesUtil.getColor(R.color.primary));
                    textView.setText(buildExpandableText(textView.getText(), clickableSpan, textView, lineEndIndex, expandText, viewMore),
                            TextView.BufferType.SPANNABLE);
                }else if(lineEndIndex < 0) {
                    // The end of the last line is the end of the text, so in this branch nothing
                    // is cut before the newline and label.
                    int lineEndIndexNew = textView.getLayout().getLineEnd(textView.getLayout().getLineCount() - 1);
                    String text = textView.getText().subSequence(0, lineEndIndexNew) + "\n" + expandText;
                    textView.setText(text);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setLinkTextColor(ResourcesUtil.getColor(R.color.primary));
                    textView.setText(buildExpandableText(textView.getText(), clickableSpan, textView, lineEndIndexNew, expandText, viewMore),
                            TextView.BufferType.SPANNABLE);
                }else {
                    // Reached for a limit of 0, or when the text already fits in the limit.
                    // Setting the text again keeps it unchanged while the movement method makes
                    // any existing spans clickable.
                    textView.setText(textView.getText());
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setLinkTextColor(ResourcesUtil.getColor(R.color.primary));
                }
            }
        });
    }

    /**
     * Sets the current-language step text on the view. When the entry has a video link, a
     * clickable video label that opens that URL is appended. If expandable, the text is collapsed
     * to two lines once laid out. A missing row or entry shows the same fallback as
     * getLocalizedText.
     */
    public static void showStepText(final String uniqueId, final TextView textView, boolean expandable) {
        final InstallStepTable installStep = Select.from(InstallStepTable.class)
                .where(Condition.prop("unique_Id").eq(uniqueId))
                .first();
        if(installStep != null) {
            final LangItems langItems = App.getGson()
                    .fromJson(installStep.getJson(), LangItems.class);
            if(langItems.lang.containsKey(Utils.getLanguageCode()) && langItems.lang.get(Utils.getLanguageCode()) != null) {
                final String text = langItems.lang.get(Utils.getLanguageCode());
                final String video = langItems.video;
                if(video != null) {
                    final String videoTutorialText = ResourcesUtil.getString(R.string.install_step_video);
                    SpannableStringBuilder ssb = new SpannableStringBuilder(text + " " + videoTutorialText);
                    final ClickableSpan clickableSpan = new ClickableSpan() {

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                        }

                        @Override
                        public void onClick(View widget) {
                            Utils.openUrl(video);
                        }};
                    // The span starts after the joining space and covers only the label. For
                    // example, text "Tap Install" (11 characters) puts it at 12 up to 12 plus the
                    // label length.
                    ssb.setSpan(clickableSpan, text.length() + 1, text.length() + 1 + videoTutorialText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(ssb);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setLinkTextColor(ResourcesUtil.getColor(R.color.primary));
                    if(expandable) {
                        applyExpandableText(textView, clickableSpan, 2, "..." + ResourcesUtil.getString(R.string.more), true);
                    }
                } else {
                    textView.setText(text);
                    if(expandable) {
                        applyExpandableText(textView, null, 2, "..." + ResourcesUtil.getString(R.string.more), true);
                    }
                }
                // Returning here keeps the fallback text below from replacing the step text.
                return;
            }
        }
        final NoticeResponse cachedUpdate = NoticeBackend.loadCachedUpdate();
        final int minTime = cachedUpdate != null ? cachedUpdate.fail_postback_gem.min_use_minute : 10;
        textView.setText(String.format(ResourcesUtil.getString(R.string.open_app_register_tutorial), minTime));
        if(expandable) {
            applyExpandableText(textView, null, 2, "..." + ResourcesUtil.getString(R.string.more), true);
        }
    }

    /**
     * Fixed form fields for the step-list request; unlike InstalledBackend requests, it sends no
     * device or language fields.
     */
    private HashMap<String, String> buildRequestParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("op", "gsl");
        params.put("view", "json");
        params.put("ao", "1");
        return params;
    }

    /**
     * Refreshes step rows at most once an hour. The marker timestamp is saved before the request,
     * so a failed or empty fetch still blocks another attempt for an hour.
     */
    public void syncInstallSteps() {

        InstallStepTable table = null;
        table = SugarRecord.findById(InstallStepTable.class, tableId);
        if (table != null) {
            // fetch again only when the last sync is older than one hour
            Calendar expiry = Utils.toCalendar(table.getTimeStamp());
            // For example, a marker stamped 10:00 expires at 11:00. A call at 10:59 returns early,
            // and one at 11:00 or later fetches, because before() is false at equality.
            expiry.add(Calendar.SECOND, 60 * 60);
            Calendar now = Calendar.getInstance();
            boolean isRecent = now.before(expiry);
            if (isRecent) {
                return;
            }
            table.setTimeStamp(Utils.getCurrentTimeSeconds());
        } else {
            // On the first run the marker is created with unique id "1", and its id is forced to 1
            // so later findById calls find it.
            table = new InstallStepTable(Long.toString(tableId),null,Utils.getCurrentTimeSeconds());
            table.setId(tableId);
        }

        table.save();

        Http.Request request = Http.newRequest();
        request.setUrl(Link.profileUrl);
        request.postForm(buildRequestParams());
        // Waits for the response body. A failed result skips all writes, leaving stored steps
        // unchanged.
        Result res = request.executeForBody();
        if (res.isSuccess()) {
            String json = (String) res.getPayload();
            InstallStepResponse response = null;
            // Malformed JSON leaves response null, so nothing is written.
            try {
                response = App.getGson().fromJson(json, InstallStepResponse.class);
            } catch (JsonSyntaxException ex) {
                ex.printStackTrace();
            }
            if (response != null) {
                if (response.list != null && response.list.size() > 0) {
                    final InstallStepResponse responseCopy = response;
                    // The row writes run on the disk IO executor, so this method can return before
                    // they finish, and readers may briefly see the old text.
                    DataExecutor.getInstance().diskIO().execute(new Runnable() {
                        @Override
                        public void run() {
                            for (Map.Entry<String, LangItems> itemEntry : responseCopy.list.entrySet()) {
                                // Keys are trimmed before use, so " step1 " and "step1" update the
                                // same row. Existing rows are updated and new ones inserted; rows
                                // missing from the response are kept.
                                String unique = itemEntry.getKey().trim();
                                LangItems langItems = itemEntry.getValue();

                                InstallStepTable installStep = Select.from(InstallStepTable.class)
                                        .where(Condition.prop("unique_Id").eq(unique))
                                        .first();

                                if (installStep == null) {
                                    InstallStepTable newItem = new InstallStepTable(unique, App.getGson().toJson(langItems, LangItems.class), Utils.getCurrentTimeSeconds());
                                    newItem.save();
                                } else {
                                    installStep.setTimeStamp(Utils.getCurrentTimeSeconds());
                                    installStep.setJson(App.getGson().toJson(langItems, LangItems.class));
                                    installStep.update();
                                }
                            }
                        }
                    });
                }
            }
        }
    }
}
