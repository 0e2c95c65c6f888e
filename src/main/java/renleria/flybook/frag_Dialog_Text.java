/*
 * Collects one value as text for frag_Add_Rec, using a single AutoCompleteTextView as the dialog
 * body. The caller first runs setText, which stores the title, the starting text and optional
 * suggestion words in static fields. The title picks the input mode: "number" allows digits only,
 * while "time" follows the lp_Time preference and attaches twTime, which checks each edit and
 * rolls back bad input. On OK a time value is normalized through frag_Stat, the text goes to
 * frag_Add_Rec.setValueLv, frag_Add_Rec.needSave is set, and the keyboard is hidden.
 */
package renleria.flybook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renleria.base.RenleRia;
import renleria.base.R;

public class frag_Dialog_Text extends DialogFragment {
    private AutoCompleteTextView a_et;
    static String sTitle = "";
    static String sText = "";
    /**
     * Suggestion words; null or empty leaves the field without an adapter.
     */
    static String[] sList;
    /**
     * Value of lp_Time, read in onResume: 0 or less uses the time keyboard, and a positive value
     * allows digits only.
     */
    int format_time;

    InputMethodManager imm;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        a_et = new AutoCompleteTextView(getActivity());
        a_et.setTextSize(24);
        a_et.setThreshold(2);
        if (sList !=null && sList.length > 0)
            a_et.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, sList));

        return new AlertDialog.Builder(getActivity())
                .setTitle(sTitle)
                .setMessage("")
                .setView(a_et)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        StringBuilder sb = new StringBuilder(a_et.getText().toString());
                        // With format_time > 0 only digits are typed, and the last two become
                        // minutes: "130" -> "1:30" and "45" -> "0:45", both normalized through
                        // frag_Stat ("175" -> "2:15"), "5" -> "0:05". With format 0, free text is
                        // parsed and reformatted by frag_Stat.
                        if (sTitle.contains("time")) {
                            if (format_time > 0) {
                                if (sb.length() > 2) {
                                    sb.insert(sb.length() - 2, ":");
                                    sb = new StringBuilder(frag_Stat.timeToStr(frag_Stat.parseTime(sb.toString())));
                                }
                                // These checks run in order on the current length, so text rebuilt
                                // by the first branch is measured again; an empty field stays
                                // empty.
                                if (sb.length() == 2) {
                                    sb.insert(0, "0:");
                                    double t = frag_Stat.parseTime(sb.toString());
                                    sb = new StringBuilder(frag_Stat.timeToStr(t));
                                }
                                if (sb.length() == 1) {
                                    sb.insert(0, "0:0");
                                }
                            } else {
                                double t = frag_Stat.parseTime(sb.toString());
                                sb = new StringBuilder(frag_Stat.timeToStr(t));
                            }
                        }
                        // For titles without "time", the typed text arrives here unchanged.
                        frag_Add_Rec.setValueLv(sb.toString());
                        frag_Add_Rec.needSave=true;
                        // imm is assigned in onResume, which runs before either button can be
                        // pressed.
                        imm.hideSoftInputFromWindow(a_et.getWindowToken(), 0);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        imm.hideSoftInputFromWindow(a_et.getWindowToken(), 0);
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().setTitle(sTitle);
        a_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        ((AlertDialog) getDialog()).setMessage("Формат ввода - любые символы");
        // twTime is one shared instance, so it is removed on every resume before it may be added
        // again. Without this, a second resume in time mode would attach it twice, and a non-time
        // title would keep it.
        a_et.removeTextChangedListener(twTime);
        if (sTitle.contains("number")) {
            a_et.setInputType(InputType.TYPE_CLASS_NUMBER);
            ((AlertDialog) getDialog()).setMessage("Формат ввода - цифры 0-9");
        }
        if (sTitle.contains("time")) {
            // The preference is stored as a string, and its number also indexes R.array.Time_opt
            // for the hint.
            format_time = Integer.valueOf(RenleRia.Options.getString("lp_Time", "0"));
            if (format_time < 1)
                a_et.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
            else
                a_et.setInputType(InputType.TYPE_CLASS_NUMBER);

            ((AlertDialog) getDialog()).setMessage("Формат ввода - " + getActivity().getResources().getStringArray(R.array.Time_opt)[format_time]);
            a_et.addTextChangedListener(twTime);
        }
        // Set after the watcher is attached, so restored text in time mode goes through its checks
        // too; setText puts the cursor at the start, and setSelection moves it to the end.
        a_et.setText(sText);
        a_et.setFocusableInTouchMode(true);
        a_et.setSelection(a_et.getText().length());

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard without a tap on the field, and both buttons hide it
        // again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The typed text is kept for the next onResume.
        sText = a_et.getText().toString();
    }

    /**
     * Must be called before the dialog is shown, since onCreateDialog and onResume read these
     * static fields.
     */
    public static void setText(String sTit, String sTex, String[] sAdapter) {
        sTitle = sTit;
        sText = sTex;
        sList = sAdapter;
    }

    private TextWatcher twTime = new TextWatcher() {
        // Text before the latest edit, restored whenever an edit is rejected.
        String sBefore = "";

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
            sBefore=s.toString();
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            if (s.toString().length() >= 1) {
                // Text longer than eight characters is rejected, which also keeps the digits-only
                // value parsed below within int range, since eight digits are at most 99999999.
                if (s.toString().length() > 8) {
                    a_et.setText(sBefore);
                    a_et.setSelection(a_et.getText().length());
                    Toast.makeText(getActivity(), "Слишком большое число!", Toast.LENGTH_SHORT).show();
                } else {
                    // The lazy first group stops at the first colon: "12:34" gives 12 and 34,
                    // while "1:2:3" gives 1 and "2:3", which fails to parse and is rolled back.
                    Pattern pTime = Pattern.compile("(.*?):(.*)");
                    Matcher mTime = pTime.matcher(s.toString());
                    if (mTime.find()) {

                        if (mTime.group(2).length() > 0) {
                            try {
                                int i = Integer.valueOf(mTime.group(2));
                                if (i > 59) {
                                    a_et.setText(sBefore);
                                    a_et.setSelection(a_et.getText().length());
                                    Toast.makeText(getActivity(), "Количество минут в часе\nне может быть больше 59!", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // A third minute digit is folded away by reparsing, so "1:005"
                                // gives 5 and becomes "1:05"; "1:123" is already rejected above as
                                // 123.
                                if (mTime.group(2).length() > 2) {
                                    a_et.setText(mTime.group(1) + ":" + (i < 10 ? "0" : "") + i);
                                    a_et.setSelection(a_et.getText().length());
                                }
                            } catch (Exception e) {
                                a_et.setText(sBefore);
                                a_et.setSelection(a_et.getText().length());
                                Toast.makeText(getActivity(), "Для ввода используйте цифры 0-9 и :", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        // A missing hour becomes 0, so ":30" turns into "0:30"; this setText fires
                        // the watcher again on the new text.
                        if (mTime.group(1).length() < 1)
                            a_et.setText("0:" + mTime.group(2));

                        // For a lone ":", the cursor is moved to the end of the rewritten "0:".
                        if (mTime.group(1).length() < 1 && mTime.group(2).length() < 1) {
                            a_et.setSelection(a_et.getText().length());
                        }
                    } else {
                        try {
                            // Without a colon the text must be a whole number, and comparing it
                            // with its parsed form drops leading zeros, so "007" becomes "7".
                            int i = Integer.valueOf(s.toString());
                            if (String.valueOf(i).length() < s.toString().length()) {
                                a_et.setText("" + i);
                                a_et.setSelection(a_et.getText().length());
                            }
                        } catch (Exception e) {
                            // Anything else, such as a letter, restores the earlier text.
                            a_et.setText(sBefore);
                            a_et.setSelection(a_et.getText().length());
                            Toast.makeText(getActivity(), "Для ввода используйте цифры 0-9 и :", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    };
}
