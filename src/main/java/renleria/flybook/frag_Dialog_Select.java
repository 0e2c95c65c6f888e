/*
 * Lets the user enter two comma-separated term lists, one for AND and one for OR, stored as string
 * sets under select_AND and select_OR in RenleRia.Options. onCreateDialog gathers suggestion words
 * from every text-type graf value in every record, fills both fields with the saved terms and
 * builds the dialog. OK saves or removes each key from the field contents, and Reset removes both
 * keys. Either one then asks f_nalet to reload its data, while Cancel changes nothing.
 */
package renleria.flybook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;

import java.util.HashSet;
import java.util.Set;

import renleria.base.RenleRia;
import renleria.base.R;

public class frag_Dialog_Select extends DialogFragment {

    /**
     * One adapter feeds suggestions to both fields.
     */
    ArrayAdapter<String> adapter;
    MultiAutoCompleteTextView m_Sel_AND;
    MultiAutoCompleteTextView m_Sel_OR;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.frag_dialog_select, new LinearLayout(getActivity()), false);

        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line);
        // The set drops words that repeat across records or entries, so each suggestion appears
        // once.
        HashSet<String> hsSt = new HashSet<>();
        for (int i = 0; i < RenleRia.sRecs.size(); i++) {
            for (int j = 0; j < RenleRia.sRecs.get(i).grafs.size(); j++) {
                if (RenleRia.sRecs.get(i).grafs.get(j).type.contains("text")) {
                    // Splits on comma, colon, semicolon and space: "alpha, beta: 12" yields alpha,
                    // an empty string, beta, another empty string and 12, and only alpha and beta
                    // pass the length check below.
                    String[] sSplit = RenleRia.sRecs.get(i).grafs.get(j).value.split("[,:; ]");
                    for (String s : sSplit) {
                        s = s.trim();
                        // Pieces of two characters or fewer are skipped, including the empty ones
                        // left by adjacent separators.
                        if (s.length() > 2)
                            hsSt.add(s);
                    }
                }
            }
        }
        adapter.addAll(hsSt);
        m_Sel_AND = (MultiAutoCompleteTextView) v.findViewById(R.id.mactv_select_and);
        // CommaTokenizer makes completion work on the term after the last comma, so several terms
        // fit in one field.
        m_Sel_AND.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        m_Sel_AND.setAdapter(adapter);

        m_Sel_OR = (MultiAutoCompleteTextView) v.findViewById(R.id.mactv_select_or);
        m_Sel_OR.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        m_Sel_OR.setAdapter(adapter);

        // Saved terms are joined with a trailing ", " so another term can be typed straight after
        // them; the order follows the stored set and is not fixed.
        Set<String> setSt = RenleRia.Options.getStringSet("select_OR", null);
        StringBuilder sb = new StringBuilder();
        if (setSt != null && setSt.size() > 0) {
            for (String s : setSt)
                sb.append(s).append(", ");
            m_Sel_OR.setText(sb);
        }

        setSt = RenleRia.Options.getStringSet("select_AND", null);
        StringBuilder sb1 = new StringBuilder();
        if (setSt != null && setSt.size() > 0) {
            for (String s : setSt)
                sb1.append(s).append(", ");
            m_Sel_AND.setText(sb1);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_Select)
                .setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        HashSet<String> hsSt = new HashSet<>();
                        // A blank or whitespace-only field removes the key instead of storing an
                        // empty set.
                        if (m_Sel_AND.getText().toString().trim().length() < 1)
                            RenleRia.Options.edit().remove("select_AND").apply();
                        else {
                            // Splitting on commas and dropping empty pieces means "a, , b," stores
                            // just a and b, and repeated terms collapse in the set.
                            for (String s : m_Sel_AND.getText().toString().split(",")) {
                                s = s.trim();
                                if (s.length() >= 1)
                                    hsSt.add(s);
                            }
                            RenleRia.Options.edit().putStringSet("select_AND", hsSt).apply();
                        }

                        if (m_Sel_OR.getText().toString().trim().length() < 1)
                            RenleRia.Options.edit().remove("select_OR").apply();
                        else {
                            // Cleared so the AND terms do not end up in the OR set.
                            hsSt.clear();
                            for (String s : m_Sel_OR.getText().toString().split(",")) {
                                s = s.trim();
                                if (s.length() >= 1)
                                    hsSt.add(s);
                            }
                            RenleRia.Options.edit().putStringSet("select_OR", hsSt).apply();
                        }
                        ((RenleRia) getActivity()).f_nalet.put_Data_in_Adapter();
                    }
                })
                .setNeutralButton(R.string.st_Reset, new DialogInterface.OnClickListener() {
                    // Reset clears both keys in one step, reloads the list and closes the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                        RenleRia.Options.edit().remove("select_AND").apply();
                        RenleRia.Options.edit().remove("select_OR").apply();

                        ((RenleRia) getActivity()).f_nalet.put_Data_in_Adapter();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .create();
    }
}
