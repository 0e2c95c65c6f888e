/*
 * Lists every pilot book (an .xml file) in the folder of the current book, one row per book, and
 * shows which of its periodic items are near, due or overdue. The user can open, add, rename,
 * clone or delete a book from this list. put_Data_in_Adapter collects and sorts the paths, points
 * RenleRia.pathBook at the first one and calls startLoad. Each addItem call turns the shared lists
 * then loaded into a row and, while paths remain, points pathBook at the next one and starts
 * another load. The host activity must be a RenleRia that implements OnZamKomEskaClickListener.
 */
package renleria.base;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class frag_ZamKomEska extends ListFragment {
    /**
     * Sorted paths of the books found by put_Data_in_Adapter. Row k of items is meant to come from
     * pathList.get(k), and onListItemClick relies on that to map a tapped row back to its file.
     */
    ArrayList<String> pathList = new ArrayList<>();
    /**
     * One map per book row, with the keys FIO, a1, a2, out and 2out. addItem always fills all five
     * with strings, so getView can call toString on each value without a null check.
     */
    private ArrayList<Map<String, String>> items = new ArrayList<>();
    SimpleAdapter adapter;
    private OnZamKomEskaClickListener mListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance survives configuration changes, so items, pathList and the adapter are kept
        // rather than rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        try {
            // The host activity must implement the listener; a host that does not fails here with
            // a message that names it.
            mListener = (OnZamKomEskaClickListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnZamKomEskaClickListener");
        }

        // getView below does the binding itself. It inflates item_zamkomeska only when no view is
        // recycled, and it reads the colors from Options on every call, so a changed setting shows
        // on the next redraw.
        adapter = new SimpleAdapter(getActivity(), items,
                R.layout.item_zamkomeska, new String[]{"FIO", "a1", "a2", "out", "2out"},
                new int[]{R.id.tv_FIO, R.id.tv_a1, R.id.tv_a2, R.id.tv_out, R.id.tv_2out}) {
            @Override
            public View getView(int pos, View v, ViewGroup parent) {
                if (v == null) {
                    LayoutInflater vi =
                            (LayoutInflater) getActivity().getSystemService
                                    (Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.item_zamkomeska, parent, false);
                }
                TextView tv_FIO = (TextView) v.findViewById(R.id.tv_FIO);
                TextView tv_a1 = (TextView) v.findViewById(R.id.tv_a1);
                TextView tv_a2 = (TextView) v.findViewById(R.id.tv_a2);
                TextView tv_out = (TextView) v.findViewById(R.id.tv_out);
                TextView tv_2out = (TextView) v.findViewById(R.id.tv_2out);

                // pos indexes items directly, so items must not change without a following
                // notifyDataSetChanged.
                Map m = items.get(pos);

                tv_FIO.setText(m.get("FIO").toString());
                tv_FIO.setTextColor(RenleRia.Options.getInt
                        ("color_Nalet_Zag_text", Color.YELLOW));
                tv_a1.setText(m.get("a1").toString());
                tv_a1.setBackgroundColor(RenleRia.Options.getInt
                        ("color_Uroven_al1", Color.parseColor("#8000C0C0")));
                tv_a2.setText(m.get("a2").toString());
                tv_a2.setBackgroundColor(RenleRia.Options.getInt
                        ("color_Uroven_al2", Color.parseColor("#800000C0")));
                tv_out.setText(m.get("out").toString());
                tv_out.setBackgroundColor(RenleRia.Options.getInt
                        ("color_Uroven_Out", Color.parseColor("#80C00000")));
                tv_2out.setText(m.get("2out").toString());
                tv_2out.setBackgroundColor(RenleRia.Options.getInt
                        ("color_Uroven_2Out", Color.parseColor("#80C000C0")));


                return v;
            }
        };

        this.setListAdapter(adapter);

        // A long press on a row opens the f_zam_long_tap menu, which onContextItemSelected
        // handles.
        registerForContextMenu(getListView());
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("Список летного состава");
        // Runs on every return to the fragment, so the list is rebuilt from the folder each time
        // and picks up books that were added or removed in the meantime.
        put_Data_in_Adapter();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Until the next onActivityCreated sets the listener again, a row click would have no
        // listener to call.
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {
        // The chosen path is set in RenleRia and saved under etp_path_book before the listener is
        // told, so the handler already sees the new book.
        RenleRia.pathBook = pathList.get(pos);
        RenleRia.Options.edit()
                .putString("etp_path_book", RenleRia.pathBook).apply();
        mListener.OnZamKomEskaClick();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the activity's opt, save and load items while this list is shown, then adds this
        // fragment's own menu.
        if (menu != null) {
            menu.findItem(R.id.menu_item_opt).setVisible(false);
            menu.findItem(R.id.menu_item_save).setVisible(false);
            menu.findItem(R.id.menu_item_load).setVisible(false);
        }
        inflater.inflate(R.menu.f_zamkomeska, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_new_pilot:
                // Mode 0 with an empty name prepares the dialog to create a new book; mode 1 in
                // the context menu renames an existing one.
                frag_Dialog_Pilot.initPilot("", 0);
                new frag_Dialog_Pilot().show(getFragmentManager(), "frag_Dialog_Pilot");
                return true;
            default:
                // Every selection is reported as handled, including items this fragment does not
                // know.
                return true;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo
            menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.f_zam_long_tap, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String stName;
        AdapterView.AdapterContextMenuInfo info;
        // info.position is the index of the long-pressed row in items. Its FIO value is the book's
        // file name without .xml, which the cases below use to rebuild the file path.
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        stName = items.get(info.position).get("FIO").toString();

        switch (item.getItemId()) {
            case R.id.menu_item_rename_pilot:
                frag_Dialog_Pilot.initPilot(stName, 1);
                new frag_Dialog_Pilot().
                        show(getFragmentManager(), "frag_Dialog_Pilot");
                return true;

            case R.id.menu_item_clone_pilot:
                // The book folder is taken from the current book's path. For a book pilot.xml, the
                // copy is pilot_clone.xml in the same folder.
                File f = new File(RenleRia.pathBook);
                String stPath = f.getParent();

                File source = new File(stPath + File.separator + stName + ".xml");
                // An earlier copy is kept: cloning again is refused while it exists.
                File dest = new File(stPath + File.separator + stName + "_clone" + ".xml");
                if (dest.exists()) {
                    Toast.makeText(getActivity(), dest.getName() + " - уже есть!", Toast.LENGTH_LONG).show();
                    return true;
                }

                // Both streams are closed on an error too, and a part-written copy is removed.
                try (InputStream is = new FileInputStream(source); OutputStream os = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[4096];
                    int length;
                    while ((length = is.read(buffer)) > 0) {
                        os.write(buffer, 0, length);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    dest.delete();
                    Toast.makeText(getActivity(), stName + " - ошибка при клонировании!", Toast.LENGTH_LONG).show();
                }

                // Reloading the folder lists a new copy as its own book; after a failed copy it
                // simply refreshes the list.
                put_Data_in_Adapter();
                return true;

            case R.id.menu_item_del_pilot:
                // Deletion waits for confirmation. The dialog is not cancelable, so Back or a tap
                // outside it does not close it; only its two buttons do.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.st_attention)
                        .setMessage("Удаление летчика " + stName + "! Вы уверены?")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(R.string.st_Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                File f = new File(RenleRia.pathBook);
                                String stPath = f.getParent();

                                File source = new File(stPath + File.separator + stName + ".xml");

                                // File.delete returns false instead of throwing when the file is
                                // missing or cannot be removed. Both outcomes are reported, and
                                // the list is reloaded either way.
                                if (source.delete()) {
                                    Toast.makeText(getActivity(), stName + " - удален успешно!",
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getActivity(), stName + " - ошибка при удалении!",
                                            Toast.LENGTH_LONG).show();
                                }
                                put_Data_in_Adapter();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    public void put_Data_in_Adapter() {
        // Both lists are emptied first; rows then return one at a time through addItem as each
        // book is loaded.
        items.clear();
        pathList.clear();
        // по пути к существующей книжке определяем путь к папке с книжками
        File dirB = new File(RenleRia.pathBook).getParentFile();
        // Only regular files ending in .xml count as books; subfolders and other files are
        // skipped.
        for (File f : dirB.listFiles()) {
            if (f.isFile())
                if (f.getName().endsWith(".xml")) {
                    pathList.add(f.getPath());
                }
        }
        // отсортировать книжки по алфавиту
        Collections.sort(pathList);
        // если файлы книжек существуют
        if (pathList.size() >= 1) {
            // The chain starts with the first book in sorted order. With no books, nothing is
            // loaded and no row is added.
            RenleRia.pathBook = pathList.get(0);
            ((RenleRia) getActivity()).startLoad();
        }
    }

    public void addItem() {
        // Does nothing before the adapter exists or when no books were found.
        if (adapter != null && pathList.size() >= 1) {
            Map<String, String> map = new HashMap<String, String>();
            double iMec;
            long dOst;
            long dOst2;
            StringBuilder sb_a1 = new StringBuilder();
            StringBuilder sb_a2 = new StringBuilder();
            StringBuilder sb_out = new StringBuilder();
            StringBuilder sb_2out = new StringBuilder();
            Calendar cEnd;
            Calendar cNow;
            // A stored level of 0, 1 or 2 becomes klass 1, 2 or 3, which selects the period i1, i2
            // or i3. Any other number keeps i1, and a non-numeric value throws
            // NumberFormatException.
            int klass = Integer.valueOf(RenleRia.Options.getString("lp_uroven_klass", "0")) + 1;

            // The row name is the part of the file name between the last separator and .xml, so
            // .../pilot.xml gives pilot.
            map.put("FIO", RenleRia.pathBook.substring(RenleRia.pathBook.lastIndexOf(File.separator) + 1,
                    RenleRia.pathBook.lastIndexOf(".xml")));

            // sChapters and sPers are indexed together: sPers.get(i) holds the items of chapter i.
            for (int i = 0; i < RenleRia.sChapters.size(); i++)
                for (int j = 0; j < RenleRia.sPers.get(i).size(); j++) {
                    iMec = RenleRia.sPers.get(i).get(j).i1;
                    if (klass == 2) iMec = RenleRia.sPers.get(i).get(j).i2;
                    if (klass == 3) iMec = RenleRia.sPers.get(i).get(j).i3;

                    cEnd = Calendar.getInstance();
                    cNow = Calendar.getInstance();
                    // сегодняшняя дата в начале дня
                    cNow.set(Calendar.HOUR_OF_DAY, 0);
                    cNow.set(Calendar.MINUTE, 0);
                    cNow.set(Calendar.SECOND, 0);
                    cNow.set(Calendar.MILLISECOND, 0);
                    // получить дату, равную дате выполнения - 1 раз
                    cEnd.setTime(RenleRia.sPers.get(i).get(j).calendar.getTime());
                    // dOst2 stays 0 unless the doubled check runs. Without that check, an overdue
                    // item always lands in out and never in 2out.
                    dOst2 = 0;

                    // получить оставшиеся дни
                    cEnd.add(Calendar.MONTH, (int) iMec);
                    // The fractional part of a period counts as 30 days: iMec 1.5 adds 1 month and
                    // 15 days. The 1e-9 lifts a product that falls a hair short of a whole number,
                    // as 30 * (2.3 - 2) does, so it gives 9 days and not 8.
                    cEnd.add(Calendar.DAY_OF_MONTH, (int) (30 * (iMec - (int) iMec) + 1e-9));
                    // cNow is at the start of the day and the division rounds down, so a deadline
                    // any time yesterday counts as -1.
                    dOst = (long) Math.floor((cEnd.getTimeInMillis() - cNow.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));
                    // 2 кратная проверка включена
                    if (RenleRia.sPers.get(i).get(j).Check2Per && dOst < 0) {
                        iMec = 2 * iMec;
                        cEnd.setTime(RenleRia.sPers.get(i).get(j).calendar.getTime());
                        cEnd.add(Calendar.MONTH, (int) iMec);
                        cEnd.add(Calendar.DAY_OF_MONTH, (int) (30 * (iMec - (int) iMec) + 1e-9));
                        dOst2 = (long) Math.floor((cEnd.getTimeInMillis() - cNow.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));
                    }
                    // The four bands are tested separately. With a1 = 30 and a2 = 10, 15 days left
                    // puts the item in a1, 5 days puts it in a2, and more than 30 days puts it in
                    // none. If a2 >= a1, the a1 band is empty.
                    if (dOst > (RenleRia.sPers.get(i).get(j).a2) && dOst <= (RenleRia.sPers.get(i).get(j).a1)) {
                        sb_a1.append(sb_a1.length() > 0 ? ", " : "").append(RenleRia.sPers.get(i).get(j).Name);
                    }
                    if (dOst >= 0 && dOst <= (RenleRia.sPers.get(i).get(j).a2)) {
                        sb_a2.append(sb_a2.length() > 0 ? ", " : "").append(RenleRia.sPers.get(i).get(j).Name);
                    }
                    if (dOst < 0 && dOst2 >= 0) {
                        sb_out.append(sb_out.length() > 0 ? ", " : "").append(RenleRia.sPers.get(i).get(j).Name);
                    }
                    if (dOst2 < 0) {
                        sb_2out.append(sb_2out.length() > 0 ? ", " : "").append(RenleRia.sPers.get(i).get(j).Name);
                    }
                }

            map.put("a1", sb_a1.toString());
            map.put("a2", sb_a2.toString());
            map.put("out", sb_out.toString());
            map.put("2out", sb_2out.toString());

            // Adding the row and notifying the adapter shows this book at once, before the later
            // books are loaded.
            items.add(map);
            adapter.notifyDataSetChanged();

            // After the add, items.size() is the index of the next unloaded path. For three books,
            // rows 1 and 2 each start the next load and row 3 ends the chain, which leaves
            // pathBook on the last book.
            if (items.size() <= pathList.size() - 1) {
                RenleRia.pathBook = pathList.get(items.size());
                ((RenleRia) getActivity()).startLoad();
            }
        }
    }

    /**
     * Implemented by the host activity; called once a tapped book has been made current.
     */
    public interface OnZamKomEskaClickListener {
        void OnZamKomEskaClick();
    }

}
