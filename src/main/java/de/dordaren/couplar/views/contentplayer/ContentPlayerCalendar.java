/*
 * Shows a confirmation dialog that describes a calendar event taken from the content's meta data,
 * and on confirmation opens the calendar's event editor already filled in. executeContent hides
 * the spinner, then builds and shows the dialog. createAddEventDialog parses the meta start and
 * end strings into two Calendar objects. It uses those dates both for the display text, through
 * placeholder replacement in a string resource, and for the editor intent's extras.
 */
package de.dordaren.couplar.views.contentplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import de.dordaren.couplar.R;
import de.dordaren.couplar.events.GlobalEventEmitter;
import de.dordaren.couplarsdk.models.BookPageContent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ContentPlayerCalendar {

    private static final String                         LOG_TAG                = "CONTENT_CALENDAR";
    /**
     * Display formats for the dialog text: day.month.year with leading zeros, and 24-hour
     * hours:minutes, both in the device's default locale.
     */
    private static final SimpleDateFormat               OUTPUT_DATE_FORMAT     = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    private static final SimpleDateFormat               OUTPUT_TIME_FORMAT     = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public void executeContent(final Context context,
                               final BookPageContent content) {
        // The spinner is hidden before the dialog appears, so the dialog is not left behind a
        // loading indicator.
        GlobalEventEmitter.getInstance().invoke_HideSpinner();
        Dialog dialog = createAddEventDialog(context, content);
        dialog.show();
    }

    private Dialog createAddEventDialog(final Context context,
                                        final BookPageContent content) {

        // Both start as "now" and are then overwritten with the parsed meta dates; a date that
        // doesn't parse stays "now".
        final Calendar beginTime = Calendar.getInstance();
        final Calendar endTime = Calendar.getInstance();

        // No locale or time zone is set, so the input is read in the device's default zone. The
        // pattern needs a literal T and seconds, with no zone suffix.
        final SimpleDateFormat parser               = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date                   startDate            = beginTime.getTime();
        Date                   endDate              = endTime.getTime();
        // Both dates are parsed in one try block. If the start date fails, the end date is never
        // parsed and both events times stay at "now". If only the end date fails, the start is the
        // parsed value and the end is "now".
        try {
            startDate = parser.parse(content.getMeta().getStartDate());
            endDate   = parser.parse(content.getMeta().getEndDate());
        }catch (ParseException e) {
            e.printStackTrace();
        }
        // The calendars are the values handed later to the editor intent, so the dialog text and
        // the created event always show the same times.
        beginTime.setTime(startDate);
        endTime.setTime(endDate);

        // The placeholders do not clash: "[event_start]" with its closing bracket is not a
        // substring of "[event_start_time]", so the replacement order does not matter.
        String      message  = context.getResources().getString(R.string.a2m_content_calendar_message)
                                      .replace("[event_title]"      , content.getMeta().getTitle())
                                      .replace("[event_start]"      , OUTPUT_DATE_FORMAT.format(startDate))
                                      .replace("[event_start_time]" , OUTPUT_TIME_FORMAT.format(startDate))
                                      .replace("[event_end]"        , OUTPUT_DATE_FORMAT.format(endDate))
                                      .replace("[event_end_time]"   , OUTPUT_TIME_FORMAT.format(endDate));

        String      eventDesc   = content.getMeta().getDescription();
        String      eventRemind = content.getMeta().getRemindMeBefore();
        String      eventPlace  = content.getMeta().getPlace();

        // Optional fields that are null become empty strings, so their placeholders vanish instead
        // of showing a literal tag.
        message = message.replace("[event_desc]",     eventDesc   != null ? eventDesc   : "")
                         .replace("[event_reminder]", eventRemind != null ? eventRemind : "")
                         .replace("[event_place]",    eventPlace  != null ? eventPlace  : "");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle      (content.getMeta().getTitle());
        builder.setMessage    (message);

        // The listener captures the final beginTime and endTime calendars. The extras are in epoch
        // milliseconds, which is the form the calendar provider's insert/edit contract expects for
        // an event item.
        builder.setPositiveButton(R.string.a2m_content_calendar_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra("title", content.getMeta().getTitle());
                intent.putExtra("beginTime", beginTime.getTimeInMillis());
                intent.putExtra("endTime", endTime.getTimeInMillis());
                String eventDesc   = content.getMeta().getDescription();
                String eventPlace  = content.getMeta().getPlace();
                intent.putExtra("description", eventDesc   != null ? eventDesc   : "");
                intent.putExtra("eventLocation", eventPlace  != null ? eventPlace  : "");
                context.startActivity(intent);
            }
        });

        // The no-op listener still gives a dismiss button, because AlertDialog buttons close the
        // dialog after their listener runs.
        builder.setNegativeButton(R.string.a2m_content_calendar_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {}
        });

        return (builder.create());
    }

}
